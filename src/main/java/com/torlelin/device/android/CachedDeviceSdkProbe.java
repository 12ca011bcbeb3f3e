/*
 * Replays a finished 'ps -e' probe result with no further device calls: availability is the pair's
 * left value and the SDK level is its right value.
 */
package com.torlelin.device.android;

import org.apache.commons.lang3.tuple.Pair;

class CachedDeviceSdkProbe extends DeviceBase {

	private final Pair<Boolean, Integer> probeResult;

	CachedDeviceSdkProbe(Pair<Boolean, Integer> result) {
		this.probeResult = result;
	}

	@Override
	public boolean isAvailable() {
		return this.probeResult.getLeft();
	}

	@Override
	public int getSdk() {
		return this.probeResult.getRight();
	}
}
