/*
 * Tracks the last activity time with System.nanoTime, and scheduleStop registers a StopperTask
 * that disconnects the resource once the checker agrees and the timeout has passed since the last
 * updateTime.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.concurrent.Disconnectable;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.torlelin.utils.concurrent.Timeout;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/** Ensures delayed resource stopping: the resource is stopped only if the given timeout has elapsed since the
 *  last {@link #updateTime} call. */
class DelayedStopTimer {


   /**
    * Shared by every timer, so disconnects started by different StopperTasks never overlap.
    */
   static final Lock STOP_LOCK = new ReentrantLock();

   private final long startTime = nowNanos();
   final AtomicLong lastUpdate = new AtomicLong(startTime);

   public void updateTime() {
      lastUpdate.set(nowNanos());
   }

   public boolean isElapsed(Timeout timeout) {
      // Example: last update at 1,000,000,000 ns with a 2 s timeout counts as elapsed once
      // nanoTime reaches 3,000,000,000.
      return nowNanos() >= lastUpdate.get() + timeout.toNanos();
   }

   public void scheduleStop(Disconnectable stoppable, String stopperName, Timeout interval, Supplier<Boolean> valueChecker) {
      StopperTask taker = new StopperTask(this, valueChecker, interval, stopperName, stoppable);
      // The first check runs one interval after scheduling, and later checks run one interval
      // apart.
      TaskExecutor.getInstance().scheduleWithFixedDelay(stopperName, taker, interval.toMillis(), interval.toMillis(), TimeUnit.MILLISECONDS);
   }

   private static long nowNanos() {
      return System.nanoTime();
   }
}
