/*
 * Holds a user and password for the fixed "digest" scheme and joins them into a "user:password"
 * id, which toString prefixes with the scheme.
 */
package com.dorrinia.cloud.zoolib.util;

import java.text.MessageFormat;

public class Credentials {

  private final static String DEFAULT_SCHEME = "digest";

  private final String scheme = DEFAULT_SCHEME;
  private final String user;
  private final String password;

  public Credentials(String user, String password) {
    this.user = user;
    this.password = password;
  }

  public String getScheme() {
    return scheme;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }

  public String getId() {
    // A null user or password appears as "null" in the id.
    return MessageFormat.format("{0}:{1}", user, password);
  }

  @Override
  public String toString() {
    return MessageFormat.format("{0} - {1}", scheme, getId());
  }
}
