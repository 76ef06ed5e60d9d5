/*
 * Pairs a read status with its node version; the empty constructor leaves status null and version
 * -1, marking a missing node.
 */
package com.dorrinia.cloud.zoolib;

public class StatusWrapper<T> {

  private T status;
  private int statusVersion = -1;

  public StatusWrapper() {

  }

  public StatusWrapper(T status, int statusVersion) {
    this.status = status;
    this.statusVersion = statusVersion;
  }

  public T getStatus() {
    return status;
  }

  public int getStatusVersion() {
    return statusVersion;
  }
}
