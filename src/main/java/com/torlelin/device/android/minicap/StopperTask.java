/*
 * One check by a DelayedStopTimer's scheduled task. When valueChecker yields true and the timer
 * has been idle for the timeout, the resource is disconnected under the shared STOP_LOCK.
 * Otherwise only a debug line is logged.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.concurrent.Disconnectable;
import com.torlelin.utils.concurrent.Timeout;

import java.util.function.Supplier;

import static com.torlelin.device.android.minicap.MinicapRegistry.LOG;

class StopperTask implements Runnable {
   final Supplier valueChecker;
   final Timeout timeout;
   final String stopperName;
   final Disconnectable stoppable;
   final DelayedStopTimer owner;

   StopperTask(DelayedStopTimer owner, Supplier valueChecker, Timeout timeout, String stopperName,
      Disconnectable stoppable)
   {
      this.owner = owner;
      this.valueChecker = valueChecker;
      this.timeout = timeout;
      this.stopperName = stopperName;
      this.stoppable = stoppable;
   }

   @Override
   public void run() {
      // The checker runs first and the timer is consulted only when it yields true; a null result
      // fails on unboxing.
      if ((Boolean) valueChecker.get() && owner.isElapsed(timeout)) {
         DelayedStopTimer.STOP_LOCK.lock();
         try {
            LOG.debugLazy(() -> stopperName + " is stopping the pending object");
            stoppable.disconnect();
            // Sleeping while still holding STOP_LOCK keeps consecutive disconnects at least 1.5 s
            // apart.
            ThreadUtils.sleep(1500L);
         } finally {
            DelayedStopTimer.STOP_LOCK.unlock();
         }
      } else {
         LOG.debugLazy(() -> stopperName + " has not stopped the pending object" + stoppable);
      }
      // thrown to abort the fixed-delay rescheduling
      throw new InternalException(null, "To abort rescheduling stopper " + stopperName, InternalException.UNKNOWN);
   }
}
