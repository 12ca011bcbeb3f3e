/*
 * Device probe that starts the 'ps -e' check in the background as soon as it is built, then blocks
 * on that result when availability is asked. Once the result arrives it is stored in the shared
 * DeviceBase cache as a CachedDeviceSdkProbe, keyed by device id, unless the id is made only of
 * hex digits.
 */
package com.torlelin.device.android;

import com.torlelin.utils.concurrent.TaskExecutor;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.tuple.Pair;

class AsyncDeviceSdkProbe extends DeviceBase {

	private final Future<Pair<Boolean, Integer>> probeFuture;
	private final String deviceId;
	private final int sdk;

	AsyncDeviceSdkProbe(String deviceId, int sdk) {
		this.sdk = sdk;
		// The task is submitted before the deviceId field is assigned, so it receives the
		// constructor argument directly.
		probeFuture = TaskExecutor.getInstance().submit("Test 'ps -e' on #" + deviceId, new PsCheckCallable(deviceId, this.sdk));
		this.deviceId = deviceId;
	}

	@Override
	public int getSdk() {
		// Answers from the constructor value without waiting on the probe.
		return this.sdk;
	}

	@Override
	public boolean isAvailable() {
		Pair<Boolean, Integer> probeResult = awaitProbeResult();
		// A failed or interrupted probe gives null, which counts as unavailable.
		return probeResult != null && probeResult.getLeft();
	}

	private Pair<Boolean, Integer> awaitProbeResult() {
		try {
			Pair<Boolean, Integer> result = probeFuture.get();

			if (result != null && !isHexDigits(this.deviceId)) {
				DeviceBase cachedResult = new CachedDeviceSdkProbe(result);
				synchronized (cache) {
					cache.put(this.deviceId, cachedResult);
				}
			}

			return result;
		} catch (InterruptedException interruptedEx) {
			String innerDeviceId = deviceId;
			log.errorLazy(() -> "Testing 'ps -e' on #" + innerDeviceId + " has been interrupted", interruptedEx);
		} catch (ExecutionException executionEx) {
			String innerDeviceId = deviceId;
			log.errorLazy(() -> "Testing 'ps -e' on #" + innerDeviceId + " has caused an unknown error", executionEx);
		}

		// On interrupt or on a task failure, nothing is cached and null is returned.
		return null;
	}
}
