package com.dorrinia.cloud.zoolib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ZookConfigTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Writes the text to a new file in the rule's temporary folder, which is removed after each
   * test, and returns its path.
   */
  private String write(String text) throws IOException {
    File file = folder.newFile();
    Files.write(file.toPath(), text.getBytes());
    return file.getPath();
  }

  @Test
  public void readsFileAndUri() throws Exception {
    ZookConfig file = ZookConfig.get(write("zook.server=127.0.0.1:2181\nzook.prefix=/dorrinia\n"));
    assertEquals("127.0.0.1:2181", file.getLocation());
    assertEquals("/dorrinia", file.getRootPath());

    // The URI form gives the same result: the host:port becomes the location and the path becomes
    // the root path.
    ZookConfig uri = ZookConfig.get("zook://127.0.0.1:2181/dorrinia");
    assertEquals("127.0.0.1:2181", uri.getLocation());
    assertEquals("/dorrinia", uri.getRootPath());
  }

  @Test
  public void rejectsMissingPrefixAndShortRootPath() throws Exception {
    try {
      ZookConfig.get(write("zook.server=127.0.0.1:2181\n"));
      fail();
    } catch (IOException ex) {
      // A file without zook.prefix fails with an IOException whose message names the missing key.
      assertTrue(ex.getMessage().contains("zook.prefix"));
    }
    try {
      // A root path of one character after the slash is rejected with IllegalArgumentException.
      ZookConfig.get("zook://127.0.0.1:2181/a");
      fail();
    } catch (IllegalArgumentException ex) {
      // expected
    }
  }
}
