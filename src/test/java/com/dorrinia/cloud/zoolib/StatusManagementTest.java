package com.dorrinia.cloud.zoolib;

import com.netflix.curator.test.TestingServer;

import java.util.Collections;
import java.util.Map;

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

    StatusWrapper<Map> missing = status.readStatus("/node", Map.class);
    assertNull(missing.getStatus());
    assertEquals(-1, missing.getStatusVersion());

    status.writeStatus("/node", Collections.singletonMap("state", "up"), missing.getStatusVersion());
    StatusWrapper<Map> read = status.readStatus("/node", Map.class);
    assertEquals(Collections.singletonMap("state", "up"), read.getStatus());

    status.writeStatus("/node", Collections.singletonMap("state", "down"), read.getStatusVersion());
    try {
      status.writeStatus("/node", Collections.singletonMap("state", "lost"), read.getStatusVersion());
      fail();
    } catch (VersionMismatchException ex) {
      // expected
    }
    StatusWrapper<Map> last = status.readStatus("/node", Map.class);
    assertEquals(Collections.singletonMap("state", "down"), last.getStatus());
    assertEquals(read.getStatusVersion() + 1, last.getStatusVersion());

    zook.close();
    server.close();
  }
}
