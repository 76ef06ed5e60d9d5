/*
 * Tests versioned status writes through StatusManagement, each test starting its own
 * TestingServer. A status is read together with its version, and a write succeeds only when the
 * given version still matches the stored one; otherwise it throws VersionMismatchException.
 * Version -1 stands for a node that does not exist yet, so writing with -1 creates it. The second
 * test races eight creators to show that exactly one create wins.
 */
package com.dorrinia.cloud.zoolib;

import com.netflix.curator.test.TestingServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class StatusManagementTest {

  @Test
  public void writesVersionedStatus() throws Exception {
    TestingServer server = new TestingServer();
    Zook zook = new Zook(server.getConnectString(), "/dorrinia");
    StatusManagement status = zook.newStatusManagement();

    // Reading a missing node gives a wrapper with null status and version -1 instead of throwing.
    StatusWrapper<Map> missing = status.readStatus("/node", Map.class);
    assertNull(missing.getStatus());
    assertEquals(-1, missing.getStatusVersion());

    status.writeStatus("/node", Collections.singletonMap("state", "up"), missing.getStatusVersion());
    try {
      // a second writer that also read the node as missing
      status.writeStatus("/node", Collections.singletonMap("state", "other"), missing.getStatusVersion());
      fail();
    } catch (VersionMismatchException ex) {
      // expected
    }
    StatusWrapper<Map> read = status.readStatus("/node", Map.class);
    assertEquals(Collections.singletonMap("state", "up"), read.getStatus());

    status.writeStatus("/node", Collections.singletonMap("state", "down"), read.getStatusVersion());
    // Reusing the version read before the last write fails, since that write moved the version on.
    try {
      status.writeStatus("/node", Collections.singletonMap("state", "lost"), read.getStatusVersion());
      fail();
    } catch (VersionMismatchException ex) {
      // expected
    }
    StatusWrapper<Map> last = status.readStatus("/node", Map.class);
    assertEquals(Collections.singletonMap("state", "down"), last.getStatus());
    // Each successful write raises the version by exactly one.
    assertEquals(read.getStatusVersion() + 1, last.getStatusVersion());

    zook.close();
    server.close();
  }

  @Test
  public void concurrentCreatorsGetVersionMismatch() throws Exception {
    TestingServer server = new TestingServer();
    final Zook zook = new Zook(server.getConnectString(), "/dorrinia");
    final StatusManagement status = zook.newStatusManagement();
    final CountDownLatch start = new CountDownLatch(1);
    final AtomicInteger written = new AtomicInteger();
    final AtomicInteger mismatched = new AtomicInteger();
    List<Thread> writers = new ArrayList<>();
    for (int i = 0; i < 8; i++) {
      Thread writer = new Thread() {
        @Override
        public void run() {
          try {
            start.await();
            status.writeStatus("/race", Collections.singletonMap("state", getName()), -1);
            written.incrementAndGet();
          } catch (VersionMismatchException ex) {
            mismatched.incrementAndGet();
          } catch (Exception ex) {
            // any other failure counts as neither
          }
        }
      };
      writer.start();
      writers.add(writer);
    }
    start.countDown();
    for (Thread writer: writers) {
      writer.join();
    }
    assertEquals(1, written.get());
    assertEquals(7, mismatched.get());

    zook.close();
    server.close();
  }
}
