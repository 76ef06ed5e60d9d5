package com.dorrinia.cloud.zoolib;

/**
 * Receives a no-argument notification that watched data changed.
 */
public interface ZookListener {

  /**
   * Notification of change.
   */
  void dataChanged();

}
