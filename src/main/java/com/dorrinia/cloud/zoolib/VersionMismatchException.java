package com.dorrinia.cloud.zoolib;

/**
 * Thrown by StatusManagement.writeStatus when the stored status is not at the expected version.
 */
public class VersionMismatchException extends Exception {

  public VersionMismatchException() {
  }

  public VersionMismatchException(Throwable cause) {
    super(cause);
  }
}
