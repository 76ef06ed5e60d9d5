/*
 * Follows the registered instances of one named service through a Curator ServiceCache from zook's
 * service discovery, and returns them as Service snapshots. The cache is started by a task handed
 * to zook.submitZooRequest and the constructor does not wait for it, so snapshots taken right
 * after construction may see no instances; waitForServiceSnapshot polls for that case. Cache
 * changes reach at most one ZookListener through a ListenerWrapper. close queues the listener
 * removal and the cache shutdown the same way.
 */
package com.dorrinia.cloud.zoolib;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.state.ConnectionState;
import com.netflix.curator.x.discovery.ServiceCache;
import com.netflix.curator.x.discovery.ServiceInstance;
import com.netflix.curator.x.discovery.details.ServiceCacheListener;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows looking up services previously registered by ServiceRegistrator
 */
public class ServiceLocator extends CloseGuard {

    private final Zook zook;
    private String serviceName;
    private ServiceCache<Properties> serviceCache;

    private static final Logger LOG = LoggerFactory.getLogger(ServiceLocator.class);

    /**
     * Forwards cache changes to the wrapped listener; connection state changes are ignored.
     */
    private static class ServiceCacheListenerWrapper extends ListenerWrapper implements ServiceCacheListener {

        @Override
        public void cacheChanged() {
            dataChanged();
        }

        @Override
        public void stateChanged(CuratorFramework cf, ConnectionState cs) {
            // empty
        }
    }

    private ServiceCacheListenerWrapper serviceCacheListener = new ServiceCacheListenerWrapper();

    //============================================================================================
    ServiceLocator(Zook zook, String serviceName) {
        this.zook = zook;
        this.serviceName = serviceName;
        serviceCache = zook.getServiceDiscovery().serviceCacheBuilder().name(serviceName).build();
        start();
    }

    //============================================================================================
    public String getServiceName() {
        return serviceName;
    }

    //============================================================================================
    final void start() {
        zook.submitZooRequest(new ExceptionLoggingRunnable() {
            @Override
            public void throwingRun() throws Exception {
                // The listener is added before the cache starts so changes made during startup are
                // not missed; the direct cacheChanged call afterwards hands the loaded state to a
                // listener already set.
                serviceCache.addListener(serviceCacheListener);
                serviceCache.start();
                serviceCacheListener.cacheChanged();    // add first call to set expected state
            }
        });
    }

    //============================================================================================
    public void setListener(ZookListener listener) {
        serviceCacheListener.setServiceLocatorListener(listener);
    }

    //============================================================================================
    public void removeListener() {
        serviceCacheListener.setServiceLocatorListener(null);
    }

    //============================================================================================
    @Override
    public void close() {
        super.close();
        // Runs as a task queued through zook, so close returns before the cache is closed and
        // failures are only logged.
        zook.submitZooRequest(new ExceptionLoggingRunnable() {

            @Override
            public void throwingRun() throws Exception {
                serviceCache.removeListener(serviceCacheListener);
                Closeables.closeQuietly(serviceCache);
            }
        });
    }

    //============================================================================================
    /**
     * Returns currently registered service.
     *
     * @return Service or null if service is not registered
     */
    public Service getServiceSnapshot() {
        // Takes the first instance in the cache's list, so with several instances the choice
        // follows the cache's ordering; an empty list gives null.
        List<ServiceInstance<Properties>> instances = serviceCache.getInstances();
        return instances.size() > 0 ? new Service(instances.get(0)) : null;
    }

    /**
     * Returns currently registered service (waiting for 1 second until service becomes available or until provided timeout)
     *
     * @param maxWaitSec Timeout (has effect on resolution of 1 second and granularity of 1 second)
     * @return Service or null if the service was not registered in specified timeout
     */
    public Service waitForServiceSnapshot(int maxWaitSec) {
        long startTime = System.nanoTime();
        // Elapsed nanoseconds are divided down to whole seconds, truncating. With maxWaitSec 3 the
        // checks run at about 0, 1 and 2 seconds; after the third sleep 3 is not below 3, so null
        // comes after about 3 seconds. With 0 or less, one check and one 1-second sleep still
        // happen before null.
        do {
            Service rv = getServiceSnapshot();
            if (rv != null) {
                return rv;
            }
            try {
                LOG.debug(String.format("Service '%s' not available, waiting for 1 second", serviceName));
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                // An interrupt ends the wait at once with null, as if the service never appeared.
                return null;
            }
        } while ((System.nanoTime() - startTime) / 1000000000 < maxWaitSec);
        return null;
    }

    //============================================================================================
    /**
     * Returns snapshots of all registered instances of the service
     *
     * @return List of Service or empty list if there are no instances registered
     */
    public List<Service> getAllServicesSnapshot() {
        // Wraps every cached instance in a new Service; no instances gives an empty list, never
        // null.
        List<Service> rv = Lists.newArrayList();
        for (ServiceInstance<Properties> si: serviceCache.getInstances()) {
            rv.add(new Service(si));
        }
        return rv;
    }

    //============================================================================================
    // test code
    public static void main(String[] argv) {
        CtrlCHandler ctrlc = new CtrlCHandler();
        LOG.debug("ConfigKeyReader test");
        // Manual test: on every change of TestService instances, logs the count and each
        // instance's id, address and port until ctrlc.await returns, then closes the locator
        // before zook, whose request queue the locator's close uses.
        Zook zook = new Zook(argv.length > 0 ? argv[0] : "192.168.62.17", "/dorrinia_publicip");
        final ServiceLocator sl = zook.newServiceLocator("TestService");
        sl.setListener(new ZookListener() {

            @Override
            public void dataChanged() {
                List<Service> services = sl.getAllServicesSnapshot();
                LOG.debug("--- Services: {} ---", services.size());
                for (Service s: services) {
                    logService(s);
                }
            }

            private void logService(Service s) {
                if (s == null) {
                    LOG.debug("No service available.");
                } else {
                    // toStringHelper(this) labels the output with the anonymous listener class
                    // name, not with Service.
                    LOG.debug(Objects
                            .toStringHelper(this)
                            .add("id", s.getId())
                            .add("addr", s.getAddress())
                            .add("port", s.getPort())
                            .toString());
                }
            }
        });
        ctrlc.await();
        sl.close();
        zook.close();
    }

}
