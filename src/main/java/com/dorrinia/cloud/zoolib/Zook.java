/*
 * Connects to a ZooKeeper ensemble through a Curator client and sets up service discovery under
 * the root path's services subtree. The constructor starts the client and then retries starting
 * discovery until it succeeds, so construction blocks until then. Factory methods hand this
 * instance to helper objects, which share its client, path prefix and single request thread. close
 * stops the request thread first, then discovery, then the client.
 */
package com.dorrinia.cloud.zoolib;

import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.CuratorFrameworkFactory;
import com.netflix.curator.x.discovery.ServiceDiscovery;
import com.netflix.curator.x.discovery.ServiceDiscoveryBuilder;
import com.netflix.curator.x.discovery.ServiceInstance;
import com.netflix.curator.x.discovery.details.JsonInstanceSerializer;

import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Zook {

  // LOGGER
  private static final Logger LOG = LoggerFactory.getLogger(Zook.class);

  // TIMEOUTS

  private static final int SESSION_TIMEOUT_MS = 10_000;
  static final int CONNECTION_TIMEOUT_MS = 10_000;

  // PATHS

  public static final String SERVICES_ZOOKEEPER_SUBPATH = "/services";
  public static final String CONFIG_ZOOKEEPER_SUBPATH = "/config";
  public static final String STATUS_ZOOKEEPER_SUBPATH = "/status";

  // DATA

  private final String pathPrefix;
  private final ServiceDiscovery<Properties> serviceDiscovery;
  private final CuratorFramework client;
  /**
   * One worker thread, so submitted requests run one at a time in the order they were submitted.
   */
  private ExecutorService zooRequests = Executors.newFixedThreadPool(1);

  // CONSTRUCTORS

  public Zook(ZookConfig config) {
    this(config.getLocation(), config.getRootPath());
  }

  public Zook(String location, String rootPath) {
    pathPrefix = rootPath;
    client = CuratorFrameworkFactory.newClient(
            location,
            SESSION_TIMEOUT_MS,
            CONNECTION_TIMEOUT_MS,
            new RetryForever(1_000)
    );

    // Serializing and deserializing both lock this Zook instance, so no two such calls on it run
    // at once.
    JsonInstanceSerializer<Properties> serializer = new JsonInstanceSerializer<Properties>(Properties.class) {
      @Override
      public ServiceInstance<Properties> deserialize(byte[] bytes) throws Exception {
        synchronized (Zook.this) {
          return super.deserialize(bytes);
        }
      }

      @Override
      public byte[] serialize(ServiceInstance<Properties> instance) throws Exception {
        synchronized (Zook.this) {
          return super.serialize(instance);
        }
      }
    };

    serviceDiscovery = ServiceDiscoveryBuilder.builder(Properties.class)
            .client(client)
            .basePath(rootPath + SERVICES_ZOOKEEPER_SUBPATH)
            .serializer(serializer)
            .build();

    // The client is started before discovery, because discovery was built on this client.
    client.start();

    // keep retrying until the service discovery starts
    boolean started = false;
    // There is no pause between attempts, and each failure is logged before the next try.
    do {
      try {
        serviceDiscovery.start();
        started = true;
      } catch (Exception ex) {
        LOG.error(null, ex);
      }
    } while (!started);
  }

  /*
   * Methods
   */
  void submitZooRequest(ExceptionLoggingRunnable request) {
    // Requests queue behind any running one; after close the executor rejects new submissions.
    zooRequests.submit(request);
  }

  public ServiceRegistrator newServiceRegistrator(Service service) {
    return new ServiceRegistrator(this, service);
  }

  public ServiceLocator newServiceLocator(String serviceName) {
    return new ServiceLocator(this, serviceName);
  }

  public StatusManagement newStatusManagement() {
    return new StatusManagement(this);
  }

  public ServicesEnumerator newServicesEnumerator() {
    // Enumeration starts at the same services path that discovery was built with.
    return new ServicesEnumerator(this, pathPrefix + SERVICES_ZOOKEEPER_SUBPATH);
  }

  public ConfigKeyReader newConfigKeyReader(String keyName) {
    Preconditions.checkNotNull(keyName);
    // A slash is inserted before the key, so a key such as "db" becomes "<prefix>/config/db"; a
    // key with a leading slash would produce a double slash.
    Preconditions.checkArgument(!keyName.startsWith("/"));
    return new ConfigKeyReader(this, pathPrefix + CONFIG_ZOOKEEPER_SUBPATH + "/" + keyName);
  }

  public ConfigKeyManagement newConfigKeyManagement() {
    return new ConfigKeyManagement(this);
  }

  /**
   * Waits up to 1000 ms for queued requests, then interrupts any still running before closing the
   * service discovery and the client.
   */
  public void close() {
    zooRequests.shutdown();
    // An interrupt while waiting is swallowed, and shutdown proceeds regardless.
    try {
      zooRequests.awaitTermination(1000, TimeUnit.MILLISECONDS);
    } catch (InterruptedException ex) {
    }
    zooRequests.shutdownNow();
    Closeables.closeQuietly(serviceDiscovery);
    client.close();
  }

  ServiceDiscovery<Properties> getServiceDiscovery() {
    return serviceDiscovery;
  }

  CuratorFramework getClient() {
    return client;
  }

  public List<String> getAllServices() throws Exception {
    return (List<String>) serviceDiscovery.queryForNames();
  }

  public Collection<ServiceInstance<Properties>> getInstanceDetails(String name) throws Exception {
    return serviceDiscovery.queryForInstances(name);
  }

  public String getPathPrefix() {
    return pathPrefix;
  }
}
