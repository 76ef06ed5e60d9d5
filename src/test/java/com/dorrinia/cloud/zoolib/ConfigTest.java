/*
 * Integration tests for config values kept through Zook, run against a TestingServer that the
 * whole class shares. One test writes a key, reads it back, and waits for the reader's listener to
 * see a later write. The other checks that a value written with credentials can be rewritten only
 * by the same credentials. Each test uses its own root path so that their nodes do not collide.
 */
package com.dorrinia.cloud.zoolib;

import com.dorrinia.cloud.zoolib.util.Credentials;
import com.netflix.curator.test.TestingServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.KeeperException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ConfigTest {

  private static TestingServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = new TestingServer();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.close();
  }

  @Test
  public void writesReadsAndNotifies() throws Exception {
    Zook zook = new Zook(server.getConnectString(), "/values");
    // the reader's cache creates /values/config/balancer, under which values are written
    final ConfigKeyReader reader = zook.newConfigKeyReader("balancer");
    ConfigKeyManagement config = zook.newConfigKeyManagement();

    // Before any write, the key reads as an empty array rather than null.
    assertEquals(0, config.readBytes("balancer", "certificate").length);
    config.writeBytes("balancer", "certificate", "one".getBytes(), null, null);
    assertEquals("one", new String(config.readBytes("balancer", "certificate")));

    final CountDownLatch changed = new CountDownLatch(1);
    reader.setListener(new ZookListener() {
      @Override
      public void dataChanged() {
        // The listener may fire for other changes, so it counts down only once the new value is
        // visible through the reader.
        if (reader.getValueAsString("certificate").equals("two")) {
          changed.countDown();
        }
      }
    });
    config.writeBytes("balancer", "certificate", "two".getBytes(), null, null);
    // The latch wait bounds delivery of the second write to 10 seconds; await returns false on
    // timeout and the assertion fails.
    assertTrue(changed.await(10, TimeUnit.SECONDS));

    reader.close();
    zook.close();
  }

  @Test
  public void onlyCreatorUpdates() throws Exception {
    Zook zook = new Zook(server.getConnectString(), "/acl");
    ConfigKeyReader reader = zook.newConfigKeyReader("balancer");
    ConfigKeyManagement config = zook.newConfigKeyManagement();
    Credentials creator = new Credentials("admin", "secret");
    config.writeBytes("balancer", "certificate", "one".getBytes(), creator, creator);

    // A second Zook gives a separate client that has none of the creator's setup, and it then
    // offers a different password for the same user name.
    Zook other = new Zook(server.getConnectString(), "/acl");
    Credentials intruder = new Credentials("admin", "guess");
    try {
      other.newConfigKeyManagement().writeBytes("balancer", "certificate", "bad".getBytes(), intruder, intruder);
      fail();
    } catch (RuntimeException ex) {
      // The refused write surfaces as a RuntimeException whose cause is ZooKeeper's
      // NoAuthException, and the stored value stays "one".
      assertTrue(ex.getCause() instanceof KeeperException.NoAuthException);
    }
    assertEquals("one", new String(config.readBytes("balancer", "certificate")));

    // The original credentials can still overwrite the value.
    config.writeBytes("balancer", "certificate", "two".getBytes(), creator, creator);
    assertEquals("two", new String(config.readBytes("balancer", "certificate")));

    other.close();
    reader.close();
    zook.close();
  }
}
