/*
 * Keeps a Curator PathChildrenCache of the children of one ZooKeeper path, with their data, and
 * returns each child's value as a string by name. Setup and teardown run as tasks handed to
 * Zook.submitZooRequest. The constructor waits on a latch until the start task has filled the
 * cache, or until the connection timeout passes. Cache events reach at most one ZookListener
 * through a ListenerWrapper, and setListener or removeListener swap it.
 */
package com.dorrinia.cloud.zoolib;

import com.google.common.io.Closeables;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.recipes.cache.ChildData;
import com.netflix.curator.framework.recipes.cache.PathChildrenCache;
import com.netflix.curator.framework.recipes.cache.PathChildrenCacheEvent;
import com.netflix.curator.framework.recipes.cache.PathChildrenCacheListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigKeyReader extends CloseGuard {

    private final Zook zook;
    private final String path;
    private final PathChildrenCache pathCache;

    /**
     * Counted down only when the start task completes; if pathCache.start throws, the task's error
     * is logged and the constructor waits the full timeout.
     */
    private final CountDownLatch startCdl = new CountDownLatch(1);

    private static final Logger LOG = LoggerFactory.getLogger(ConfigKeyReader.class);

    /**
     * Forwards every child event, whatever its type, as a plain dataChanged call without the event
     * details.
     */
    private static class PathChildrenCacheListenerWrapper extends ListenerWrapper implements PathChildrenCacheListener {
        @Override
        public void childEvent(CuratorFramework cf, PathChildrenCacheEvent pcce) {
            dataChanged();
        }
    }

    private PathChildrenCacheListenerWrapper pathChildrenCacheListener = new PathChildrenCacheListenerWrapper();

    ConfigKeyReader(Zook zook, String path) {
        this.zook = zook;
        this.path = path;
        pathCache = new PathChildrenCache(zook.getClient(), path, true);
        // Block until the cache has started, for at most the connection timeout.
        start();
        try {
            // If the wait times out or is interrupted, the constructor still returns, and
            // getValueAsString gives empty strings for values not yet cached.
            startCdl.await(Zook.CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) { /* ignore */ }
    }

    private final void start() {
        zook.submitZooRequest(new ExceptionLoggingRunnable() {
            @Override
            public void throwingRun() throws Exception {
                // start(true) loads the current children before returning, so the dataChanged call
                // below sees populated data.
                pathCache.start(true);
                pathCache.getListenable().addListener(pathChildrenCacheListener);
                pathChildrenCacheListener.dataChanged();    // add first call to set expected state
                startCdl.countDown();
            }
        });
    }

    public void setListener(ZookListener listener) {
        pathChildrenCacheListener.setServiceLocatorListener(listener);
    }

    public void removeListener() {
        pathChildrenCacheListener.setServiceLocatorListener(null);
    }

    public String getValueAsString(String valueName) {
        // Child paths are absolute, so valueName "certificate" under path "/p/config/balancer" is
        // looked up as "/p/config/balancer/certificate"; a missing child and a child without data
        // both give "", and bytes are decoded with the platform default charset.
        ChildData cd = pathCache.getCurrentData(path + "/" + valueName);
        if (cd == null) {
            return "";
        } else {
            byte[] data = cd.getData();
            return data == null ? "" : new String(data);
        }
    }

    @Override
    public void close() {
        super.close();
        // Listener removal and cache closing are queued through zook, so close returns before they
        // run and any failure is only logged.
        zook.submitZooRequest(new ExceptionLoggingRunnable() {
            @Override
            public void throwingRun() throws Exception {
                pathCache.getListenable().removeListener(pathChildrenCacheListener);
                Closeables.closeQuietly(pathCache);
            }
        });
    }

    //============================================================================================

    public static void main(String[] argv) {
        CtrlCHandler ctrlc = new CtrlCHandler();
        LOG.debug("ConfigKeyReader test");
        // Manual test: logs the certificate value on every change until ctrlc.await returns, then
        // closes the reader before zook, since the reader's close still submits work through zook.
        Zook zook = new Zook(argv.length > 0 ? argv[0] : "192.168.41.21,192.168.41.22,192.168.41.23,192.168.41.24,192.168.41.25", "/dorrinia");
        final ConfigKeyReader ckr = zook.newConfigKeyReader("balancer");
        ckr.setListener(new ZookListener() {

            @Override
            public void dataChanged() {
                String cert = ckr.getValueAsString("certificate");
                LOG.debug(cert);
            }
        });
        ctrlc.await();
        ckr.close();
        zook.close();
    }

}
