/*
 * Waits for a kill job's future and logs how it ended. The future's result is treated as a
 * reference to a process, and a process still held there is reported as a kill that seems to have
 * failed. Interruption, an exception from the job and a timeout are each logged as warnings.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.concurrent.Timeout;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

class KillTimeoutCheck implements Runnable {
	final Timeout timeout;
	final Future future;
	final MinicapClient controller;

	KillTimeoutCheck(MinicapClient controller, Timeout timeout, Future future) {
		this.controller = controller;
		this.timeout = timeout;
		this.future = future;
	}

	@Override
	public void run() {
		// The wait is at least 50 ms even when the timeout has nearly run out, so an almost
		// expired budget still gives the job a short chance to finish.
		final Timeout remaining = timeout.atLeast(50);
		try {
			@SuppressWarnings("unchecked")
			final AtomicReference<Process> p = (AtomicReference<Process>)future.get(remaining.toMillis(), TimeUnit.MILLISECONDS);
			if(p != null && p.get() != null) {
				MinicapClient.LOG.info(() -> "Killing some running process(-es) of minicap on device#" + controller.deviceId + " seems to have failed");
			}
		} catch(InterruptedException e) {
			MinicapClient.LOG.warnLazy(() -> "Killing running processes of minicap on device#" + controller.deviceId + " has been interrupted", e);
		} catch(ExecutionException e) {
			MinicapClient.LOG.warnLazy(() -> "Killing running processes of minicap on device#" + controller.deviceId + " seems to have failed", e);
		} catch(TimeoutException e) {
			MinicapClient.LOG.warnLazy(() -> "Killing running processes of minicap on device#" + controller.deviceId + " has not finished even during " + remaining, e);
		}
	}
}
