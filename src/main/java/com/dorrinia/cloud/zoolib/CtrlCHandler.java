package com.dorrinia.cloud.zoolib;

import java.util.concurrent.CountDownLatch;

/**
 * Lets a main wait for Ctrl-C, then run its own close calls before the process exits.
 */
class CtrlCHandler {

  private final CountDownLatch pressed = new CountDownLatch(1);
  private volatile Thread waiter;

  CtrlCHandler() {
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        pressed.countDown();
        // The JVM exits once this hook ends, so wait until the thread that called await() is done.
        Thread t = waiter;
        if (t != null) {
          try {
            t.join();
          } catch (InterruptedException ex) {
          }
        }
      }
    });
  }

  /**
   * Blocks until Ctrl-C is pressed.
   */
  void await() {
    waiter = Thread.currentThread();
    try {
      pressed.await();
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
  }
}
