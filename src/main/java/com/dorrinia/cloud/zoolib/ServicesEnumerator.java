/*
 * Lists the names of nodes directly under a services root path, using a Curator PathChildrenCache
 * started through zook.submitZooRequest. A name is reported only when it matches a regular
 * expression and its node has at least one child. waitForActiveServices polls once a second until
 * such names appear or a timeout passes. close marks the CloseGuard as closed and queues the cache
 * shutdown the same way.
 */
package com.dorrinia.cloud.zoolib;

import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.netflix.curator.framework.recipes.cache.ChildData;
import com.netflix.curator.framework.recipes.cache.PathChildrenCache;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServicesEnumerator extends CloseGuard {

    @SuppressWarnings("FieldMayBeFinal")
    private Zook zook;
    private PathChildrenCache cache;

    private static final Logger LOG = LoggerFactory.getLogger(ServicesEnumerator.class);

    //============================================================================================
    ServicesEnumerator(Zook zook, String servicesRoot) {
        this.zook = zook;
        cache = new PathChildrenCache(zook.getClient(), servicesRoot, true);
        start();
    }

    //============================================================================================
    final void start() {
        zook.submitZooRequest(new ExceptionLoggingRunnable() {
            @Override
            public void throwingRun() throws Exception {
                // The constructor does not wait for this task, so queries made right after
                // construction can find an empty cache.
                cache.start(true);
            }
        });
    }

    //============================================================================================
    @Override
    public void close() {
        super.close();

        zook.submitZooRequest(new ExceptionLoggingRunnable() {

            @Override
            public void throwingRun() throws Exception {
                Closeables.closeQuietly(cache);
            }
        }
        );
    }

    //============================================================================================
    public List<String> queryForActiveServices() {
        return queryForActiveServices(".*");
    }

    public List<String> queryForActiveServices(String regex) {
        List<String> rv = Lists.newArrayList();
        List<ChildData> currentData = cache.getCurrentData();
        for (ChildData childData: currentData) {
            // Keeps the last path segment: "/dorrinia/services/appdb_1" gives "appdb_1".
            String serviceName = childData.getPath().replaceFirst(".*/", "");
            // String.matches needs the whole name to match, so "appdb_.*" accepts "appdb_1" but
            // not "x_appdb_1"; nodes with no children are skipped.
            if (serviceName.matches(regex) && childData.getStat().getNumChildren() > 0) {
                rv.add(serviceName);
            }
        }
        return rv;
    }

    public List<String> waitForActiveServices(String regex, int maxWaitSec) {
        long startTime = System.nanoTime();
        // Stops at the first non-empty result. With maxWaitSec 10 the loop runs about ten 1-second
        // rounds and then returns null, while an interrupt returns the empty list from the last
        // query.
        do {
            List<String> rv = queryForActiveServices(regex);
            if (rv.size() > 0) {
                return rv;
            }
            try {
                LOG.debug(String.format("No active services '%s', waiting for 1 second", regex));
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                return rv;
            }
        } while ((System.nanoTime() - startTime) / 1000000000 < maxWaitSec);
        return null;
    }

    //============================================================================================
    public static void main(String[] argv) {
        Zook zook = new Zook(argv.length > 0 ? argv[0] : "192.168.62.17", "/dorrinia");
        ServicesEnumerator se = zook.newServicesEnumerator();
        LOG.debug("first attempt");
        List<String> activeServices = se.queryForActiveServices(".*");
        LOG.debug(activeServices.toString());

        LOG.debug("waiting attempt");
        // Manual test: one immediate query, which may be empty while the cache is still starting,
        // then up to 10 seconds of waiting for names matching appdb_.*.
        activeServices = se.waitForActiveServices("appdb_.*", 10);
        LOG.debug(String.valueOf(activeServices));

        se.close();
        zook.close();
    }
}
