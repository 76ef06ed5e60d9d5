package com.dorrinia.cloud.zoolib;

import com.dorrinia.cloud.zoolib.util.Credentials;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that allows writing and reading of a single byte[] payload under path /prefix/config/keyName/valueName
 */
public class ConfigKeyManagement {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigKeyManagement.class);

    private static final byte[] NO_DATA = new byte[0];

    private final Zook zook;

    /**
     * Constructor
     *
     * @param zook
     */
    ConfigKeyManagement(Zook zook) {
        this.zook = zook;
    }

    /**
     * Synchronous method that reads value
     *
     * @param keyName keyName
     * @param valueName valueName
     * @return A byte[] stored on server or empty byte[] if there is no value
     */
    public byte[] readBytes(String keyName, String valueName) {
        String path = getPath(keyName, valueName);
        try {
            Stat checkResult = zook.getClient().checkExists().forPath(path);
            if (checkResult == null) {
                LOG.debug("No data for path: " + path);
                // The shared empty array has zero length, so callers cannot alter it. An empty
                // result does not tell a missing node from an empty one.
                return NO_DATA;
            } else {
                LOG.debug("Reading path: " + path);
                return zook.getClient().getData().forPath(path);
            }
        } catch (Exception e) {
            throw new RuntimeException(MessageFormat.format("Error when retrieving path {0} from server", path), e);
        }
    }

    /**
     * Synchronous method that writes value
     *
     * @param keyName
     * @param valueName
     * @param data
     * @param create
     * @param modify
     */
    public void writeBytes(String keyName, String valueName, byte[] data, Credentials create, Credentials modify) {
        String path = getPath(keyName, valueName);
        try {
            // Existence decides create versus update. If another client creates the node after
            // this check, create fails with a RuntimeException.
            Stat checkResult = zook.getClient().checkExists().forPath(path);
            if (checkResult == null) {
                LOG.debug("Creating new path: " + path);
                if (create != null) {
                    List<ACL> listAcls = new ArrayList<ACL>();

                    // admin access for creator of node
                    Id adminId = new Id();
                    adminId.setScheme(create.getScheme());
                    adminId.setId(DigestAuthenticationProvider.generateDigest(create.getId()));
                    ACL admin = new ACL();
                    admin.setId(adminId);
                    admin.setPerms(ZooDefs.Perms.READ | ZooDefs.Perms.WRITE | ZooDefs.Perms.CREATE | ZooDefs.Perms.DELETE | ZooDefs.Perms.ADMIN);
                    listAcls.add(admin);

                    // read access for anyone else
                    listAcls.addAll(ZooDefs.Ids.READ_ACL_UNSAFE);

                    // Parents are not created here, so /prefix/config/keyName must already exist.
                    zook.getClient().create().withACL(listAcls).forPath(path, data);
                } else {
                    zook.getClient().create().forPath(path, data);
                }
            } else {
                LOG.debug("Updating path: " + path);
                if (modify != null) {
                    // The auth is added to the whole session, so it also applies to later requests
                    // on this client.
                    zook.getClient().getZookeeperClient().getZooKeeper().addAuthInfo(modify.getScheme(), modify.getId().getBytes());
                }
                zook.getClient().setData().forPath(path, data);
            }
        } catch (Exception e) {
            throw new RuntimeException(MessageFormat.format("Error when storing path {0} on server", path), e);
        }
    }

    private String getPath(String keyName, String valueName) {
        // Builds prefix + "/config/" + key + "/" + value. For example, prefix "/dorrinia", key
        // "balancer" and value "certificate" give "/dorrinia/config/balancer/certificate". All
        // arguments are strings, so MessageFormat applies no number formatting.
        return MessageFormat.format("{0}{1}/{2}/{3}", zook.getPathPrefix(), Zook.CONFIG_ZOOKEEPER_SUBPATH, keyName, valueName);
    }
}
