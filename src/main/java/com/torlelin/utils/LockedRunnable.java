/*
 * Runs the wrapped runnable while holding the given lock, and unlocks in a finally block so an
 * exception from the task does not leave the lock held.
 */
package com.torlelin.utils;

import java.util.concurrent.locks.Lock;

final class LockedRunnable implements Runnable {

  final Lock lock;

  final Runnable runnable;

  LockedRunnable(Lock lock, Runnable runnable) {
    this.lock = lock;
    this.runnable = runnable;
  }

  @Override
  public void run() {
    lock.lock();
    try {
      runnable.run();
    } finally {
      lock.unlock();
    }
  }
}
