package com.dorrinia.cloud.zoolib;

import com.google.common.io.Closeables;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.state.ConnectionState;
import com.netflix.curator.framework.state.ConnectionStateListener;
import com.netflix.curator.x.discovery.ServiceInstance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows registering service in zookeeper. The service is registered again after the connection is re-established.
 */
public class ServiceRegistrator {

    private final Zook zook;
    private final ServiceInstance<Properties> serviceInstance;

    private static final Logger LOG = LoggerFactory.getLogger(ServiceRegistrator.class);

    private final ConnectionStateListener connectionStateListener = new ConnectionStateListener() {
        @Override
        public void stateChanged(CuratorFramework cf, ConnectionState cs) {
            LOG.debug(String.format("Zook connection state changed to '%s' for service '%s'",
                    cs.toString(), serviceInstance.getName()));
            // Only RECONNECTED triggers registration; other states are just logged.
            if (cs == ConnectionState.RECONNECTED) {
                LOG.debug(String.format("Zook reconnected, re-registering service '%s'",
                        serviceInstance.getName()));
                register();
            }
        }
    };

    //============================================================================================
    /**
     * Constructor
     *
     * @param service Service descriptor. If it has no service instance, no registration will be done.
     */
    ServiceRegistrator(Zook zook, Service service) {
        this.zook = zook;

        this.serviceInstance = service.getServiceInstance();

        // The listener is attached before the first registration, so a reconnect during it still
        // leads to re-registration. Without an instance there is nothing to re-register.
        if (serviceInstance != null) {
            zook.getClient().getConnectionStateListenable().addListener(connectionStateListener);
        }

        register();
    }

    //============================================================================================
    final void register() {
        // The instance is null when Service.build failed.
        if (serviceInstance == null) {
            return; // has no effect if the service has no instance
        }
        zook.submitZooRequest(new ExceptionLoggingRunnable() {
            @Override
            public void throwingRun() throws Exception {
                // add details about packages installed on the server
                serviceInstance.getPayload().putAll(getInstalledDorriniaPackages());
                zook.getServiceDiscovery().registerService(serviceInstance);
            }
        });
    }

    public void close() {
        if (serviceInstance == null) {
            return; // has no effect if the service has no instance
        }
        // Removed before unregistering so a later reconnect does not register the instance again
        // after close.
        zook.getClient().getConnectionStateListenable().removeListener(connectionStateListener);

        zook.submitZooRequest(new ExceptionLoggingRunnable() {
            @Override
            public void throwingRun() throws Exception {
                zook.getServiceDiscovery().unregisterService(serviceInstance);
            }
        });
    }

    //============================================================================================
    /**
     * Lists installed Dorrinia/Samepage packages using dpkg.
     *
     * @return Properties mapping "p_" + package name to package version, or empty Properties on error.
     */
    private Properties getInstalledDorriniaPackages() {
        InputStream stdout = null;
        InputStream stderr = null;
        BufferedReader outReader = null;
        BufferedReader errReader = null;
        try {
            // COLUMNS=200 widens dpkg output so long names and versions are not cut. egrep keeps
            // only lines containing dorrinia or samepage.
            Process process = Runtime.getRuntime().exec(new String[]{"bash", "-c", "COLUMNS=200 dpkg -l | egrep 'dorrinia|samepage'"});

            stdout = process.getInputStream();
            stderr = process.getErrorStream();

            errReader = new BufferedReader(new InputStreamReader(stderr));
            StringBuilder errorMessage = new StringBuilder();
            String line;
            while ((line = errReader.readLine()) != null) {
                errorMessage.append(line + "\n");
            }

            // Any stderr output, even a warning, discards the whole list and yields empty
            // Properties.
            if (!errorMessage.toString().isEmpty()) {
                throw new IOException(errorMessage.toString());
            }
            outReader = new BufferedReader(new InputStreamReader(stdout));
            Properties packages = new Properties();
            // No matching package gives no lines and empty Properties, not an error.
            while ((line = outReader.readLine()) != null) {
                // Columns split on runs of spaces: "ii  dorrinia-foo  1.2-3  amd64 ..." gives key
                // "p_dorrinia-foo" and value "1.2-3".
                String[] columns = line.split(" +");
                packages.put("p_" + columns[1], columns[2]);
            }
            return packages;
        } catch (Exception e) {
            LOG.error("Unable to get list of installed Dorrinia/Samepage packages", e);
            return new Properties();
        } finally {
            Closeables.closeQuietly(outReader);
            Closeables.closeQuietly(stdout);
            Closeables.closeQuietly(errReader);
            Closeables.closeQuietly(stderr);
        }
    }

    //============================================================================================
    // test code
    public static void main(String[] argv) throws InterruptedException {
        CtrlCHandler ctrlc = new CtrlCHandler();

        Zook zook = new Zook(argv.length > 0 ? argv[0] : "192.168.62.17", "/dorrinia_publicip");

        ServiceRegistrator sr = zook.newServiceRegistrator(Service.builder()
                .name("TestService")
                .address("1.2.3.4")
                .port(567)
                .build());

        ctrlc.await();

        sr.close();
        sr.close();
        zook.close();
    }

}
