package com.dorrinia.cloud.zoolib;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.util.Properties;
import java.util.regex.Pattern;

public class ZookConfig {

  /*
   * Constants
   */
  public static final String ETC_CONFIG_PATH = "/etc/samepage/zook/zook.cnf";
  public static final String CFG_SERVER_LIST = "zook.server";
  public static final String CFG_PATH_PREFIX = "zook.prefix";

  private static final String URI_PREFIX = "zook://";
  private static final Pattern PREFIX_RX = Pattern.compile("^/{1}\\S.+.*"); // a leading slash, a non-space character and at least one more character

  /*
   * Variables
   */
  private final String location;
  private final String rootPath;

  /*
   * Static methods
   */
  public static ZookConfig get() throws IOException {
    return get(null);
  }

  public static ZookConfig get(String configPath) throws IOException {
    if (Strings.isNullOrEmpty(configPath)) {
      // Use default location
      configPath = ETC_CONFIG_PATH;

    } else {
      configPath = configPath.trim();
      if (configPath.startsWith(URI_PREFIX)) {
        // An URI specified!
        return parseURI(configPath);
      }
    }

    // A file path specified!
    return readConfig(configPath);
  }

  /*
   * Inspection
   */
  public String getLocation() {
    return location;
  }

  public String getRootPath() {
    return rootPath;
  }

  @Override
  public String toString() {
    return URI_PREFIX + location + rootPath;
  }

  /*
   * Private Construction
   */
  private ZookConfig(String location, String rootPath) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(location), "Missing ZooKeeper location specification.");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(rootPath), "Missing ZooKeeper root path specification.");

    // Trimmed after the empty check, so a blank root path passes that check and then fails the
    // pattern; the location is kept as given.
    rootPath = rootPath.trim();
    Preconditions.checkArgument(PREFIX_RX.matcher(rootPath).matches(), "Invalid ZooKeeper root path specified.");

    this.location = location;
    this.rootPath = rootPath;
  }

  /*
   * Creation utils
   */
  private static ZookConfig parseURI(String configPath) throws IOException {
    URI configUri = URI.create(configPath);
    String server = configUri.getAuthority();
    String prefix = configUri.getPath();
    return new ZookConfig(server, prefix);
  }

  private static ZookConfig readConfig(String configPath) throws IOException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(configPath), "Path to ZooKeeper configuration is empty!");
    Reader reader = new FileReader(configPath);
    Properties config = new Properties();
    try {
      config.load(reader);

    } finally {
      // Closed in finally so the file is released even when loading fails.
      reader.close();
    }

    return new ZookConfig(getRequired(config, CFG_SERVER_LIST), getRequired(config, CFG_PATH_PREFIX));
  }

  private static String getRequired(Properties config, String name) throws IOException {
    String value = config.getProperty(name);
    // A property that is present but has no value, such as "zook.server=", counts as missing.
    if (Strings.isNullOrEmpty(value)) {
      throw new IOException("Missing required property:" + name);
    }

    return value;
  }
}
