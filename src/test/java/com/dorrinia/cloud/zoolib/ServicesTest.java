/*
 * Integration tests for service registration, lookup and enumeration through Zook against a shared
 * TestingServer. Registrators publish instances under root/services/name/id, while locators and
 * enumerators read them back, and each test uses its own root path. One test expires a client
 * session to check that the registrator puts its instance back. The last test checks only the JSON
 * form of a Service, with no server.
 */
package com.dorrinia.cloud.zoolib;

import com.netflix.curator.test.KillSession;
import com.netflix.curator.test.TestingServer;
import com.netflix.curator.x.discovery.ServiceInstance;

import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.data.Stat;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ServicesTest {

  private static TestingServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = new TestingServer();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.close();
  }

  /**
   * A fixed address, port and custom property let the tests check that each field survives the
   * round trip through the server.
   */
  private static Service service(String name) {
    return Service.builder().name(name).address("10.0.0.1").port(8080).customProperty("color", "red").build();
  }

  @Test
  public void registersAndLocates() throws Exception {
    Zook zook = new Zook(server.getConnectString(), "/locate");
    ServiceRegistrator registrator = zook.newServiceRegistrator(service("db"));
    final ServiceLocator locator = zook.newServiceLocator("db");
    final CountDownLatch none = new CountDownLatch(1);

    // The argument 10 bounds how long the locator waits for the first instance to appear.
    Service found = locator.waitForServiceSnapshot(10);
    assertNotNull(found);
    assertEquals("10.0.0.1", found.getAddress());
    assertEquals(Integer.valueOf(8080), found.getPort());
    assertEquals("red", found.getCustomProperty("color"));
    assertEquals(1, locator.getAllServicesSnapshot().size());

    // The listener is set after the instance is found, so its latch can only drop once the list
    // becomes empty.
    locator.setListener(new ZookListener() {
      @Override
      public void dataChanged() {
        if (locator.getAllServicesSnapshot().isEmpty()) {
          none.countDown();
        }
      }
    });
    // Closing the registrator removes the instance; after the listener sees none,
    // getServiceSnapshot gives null.
    registrator.close();
    assertTrue(none.await(10, TimeUnit.SECONDS));
    assertNull(locator.getServiceSnapshot());
    locator.close();
    zook.close();
  }

  @Test
  public void registersAgainAfterSessionExpires() throws Exception {
    Zook zook = new Zook(server.getConnectString(), "/expire");
    Service service = service("db");
    ServiceRegistrator registrator = zook.newServiceRegistrator(service);
    Zook observer = new Zook(server.getConnectString(), "/expire");
    String path = "/expire/services/db/" + service.getId();
    // Passing session 0 accepts any ephemeral owner, and a persistent node, whose owner is 0,
    // never matches.
    long first = ownerOtherThan(observer, path, 0);
    assertTrue(first != 0);

    // KillSession expires the registering client's session on the server.
    KillSession.kill(zook.getClient().getZookeeperClient().getZooKeeper(), server.getConnectString());
    // the instance of the expired session goes, and one of the new session comes back
    assertTrue(ownerOtherThan(observer, path, first) != 0);

    registrator.close();
    observer.close();
    zook.close();
  }

  /** Waits up to 10 seconds for path to be owned by a session other than the given one; gives that owner, or 0. */
  private static long ownerOtherThan(Zook zook, String path, long session) throws Exception {
    // 100 polls of 100 ms give roughly 10 seconds; 0 on timeout makes the callers' assertions
    // fail.
    for (int i = 0; i < 100; i++) {
      Stat stat = zook.getClient().checkExists().forPath(path);
      if (stat != null && stat.getEphemeralOwner() != session) {
        return stat.getEphemeralOwner();
      }
      Thread.sleep(100);
    }
    return 0;
  }

  @Test
  public void enumeratesActiveServices() throws Exception {
    Zook zook = new Zook(server.getConnectString(), "/enumerate");
    ServiceRegistrator appdb = zook.newServiceRegistrator(service("appdb_1"));
    ServiceRegistrator web = zook.newServiceRegistrator(service("web_1"));
    ServicesEnumerator enumerator = zook.newServicesEnumerator();

    // The name pattern is a regular expression, so only appdb_1 matches and web_1 is excluded.
    assertEquals(Arrays.asList("appdb_1"), enumerator.waitForActiveServices("appdb_.*", 10));
    assertEquals(Arrays.asList("appdb_1"), enumerator.queryForActiveServices("appdb_.*"));
    // With no matching service, the wait ends with null rather than an empty list.
    assertNull(enumerator.waitForActiveServices("mail_.*", 1));

    assertEquals(2, zook.getAllServices().size());
    assertTrue(zook.getAllServices().containsAll(Arrays.asList("appdb_1", "web_1")));
    // getInstanceDetails returns raw Curator instances, whose Properties payload carries the
    // custom properties.
    Collection<ServiceInstance<Properties>> instances = zook.getInstanceDetails("web_1");
    assertEquals(1, instances.size());
    ServiceInstance<Properties> instance = instances.iterator().next();
    assertEquals("10.0.0.1", instance.getAddress());
    assertEquals("red", instance.getPayload().getProperty("color"));

    enumerator.close();
    web.close();
    appdb.close();
    zook.close();
  }

  @Test
  public void jsonCarriesCustomPropertiesUnderAddressAndPort() throws Exception {
    JSONObject json = Service.builder().name("db").address("10.0.0.1").port(8080)
            .customProperty("color", "red").customProperty("address", "elsewhere").customProperty("port", "1")
            .build().getJson();
    assertEquals("red", json.getString("color"));
    assertEquals("10.0.0.1", json.getString("address"));
    assertEquals(8080, json.getInt("port"));
  }
}
