/*
 * Lets one thread block until another resumes it, in either order. A resume before await records
 * FINISHED, so the next await returns immediately, while a resume during await wakes the waiter.
 * signal only wakes a thread that is already waiting and does nothing when the handle is idle.
 */
package com.torlelin.utils;

import com.torlelin.k.util.Asserts;

import org.apache.log4j.Logger;

public class WaitHandle {

  private static Logger _log = Logger.getLogger(WaitHandle.class);

  private WaitState state = WaitState.UNWANTED;

  private boolean warnEnabled = true;

  public synchronized void await(long timeout) throws InterruptedException {
    switch (state) {
      case WAITING:
        Asserts.failWithLog("Cannot start waiting while already waiting", _log);
        break;
      case UNWANTED:
        state = WaitState.WAITING;
        // Execution falls through after waking, whether by notify or by timeout, so the handle
        // returns to UNWANTED; a timeout of 0 waits until notified.
        wait(timeout);
      case FINISHED:
        state = WaitState.UNWANTED;
    }
  }


  public synchronized void resume() {
    switch (state) {
      case WAITING:
        state = WaitState.UNWANTED;
        notify();
        break;
      case UNWANTED:
        state = WaitState.FINISHED;
        break;
      case FINISHED:
        if (warnEnabled) {
          Asserts.failWithLog("Cannot finish while has already finished", _log);
        }
    }
  }

  public void resumeQuietly() {
    try {
      resume();
    } catch (Throwable ignore) {
    }
  }

  public synchronized WaitHandle disableWarnings() {
    warnEnabled = false;
    return this;
  }

  public synchronized void signal() {
    switch (state) {
      case WAITING:
        state = WaitState.UNWANTED;
        notify();
        break;
      case FINISHED:
        if (warnEnabled) {
          Asserts.failWithLog("Cannot finish while has already finished", _log);
        }
    }
  }
}
