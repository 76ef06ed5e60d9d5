/*
 * Curator retry policy that never gives up on its own: each allowRetry call sleeps sleepMs through
 * the given sleeper, then permits another try.
 */
package com.dorrinia.cloud.zoolib;

import com.netflix.curator.RetryPolicy;
import com.netflix.curator.RetrySleeper;

import java.util.concurrent.TimeUnit;

/**
 * Allows every retry, sleeping a fixed time between tries.
 */
class RetryForever implements RetryPolicy {

  private final int sleepMs;

  RetryForever(int sleepMs) {
    this.sleepMs = sleepMs;
  }

  @Override
  public boolean allowRetry(int retryCount, long elapsedTimeMs, RetrySleeper sleeper) {
    try {
      sleeper.sleepFor(sleepMs, TimeUnit.MILLISECONDS);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      return false;
    }
    return true;
  }
}
