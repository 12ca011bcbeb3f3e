/*
 * Processor for a device state that stops the client and, only if the stop succeeds, moves the
 * state machine on to the state held in from, at the next index. The outcome of the stop is
 * published through the shared stopped flag.
 */
package com.torlelin.device.android.minicap;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.mutable.MutableObject;

class StateProcessor implements DeviceProcessor {
	final MinicapClient device;
	final AtomicBoolean stopped;
	final DeviceState from;
	final DeviceStateMachine next;

	StateProcessor(MinicapClient device, AtomicBoolean stopped, DeviceState from, DeviceStateMachine next) {
		this.device = device;
		this.stopped = stopped;
		this.from = from;
		this.next = next;
	}

	@Override
	public void process(MinicapClient client, final int index) {
		final MutableObject stop = new MutableObject(null);
		final boolean ohYeah = client.stopClient(() -> client.stop(stop), stop);
		stopped.set(ohYeah);
		if (ohYeah) {
			// For ALMOST_STOPPED, it first installs a default processor for this device, so that
			// later processing of that state moves on to STOPPED at the following index.
			if (from == DeviceState.ALMOST_STOPPED) {
				DeviceState.ALMOST_STOPPED.setDefaultProcessor(device.deviceId,
						(dev, idx) -> next.transitToState(DeviceState.STOPPED, idx + 1, device));
			}
			next.transitToState(from, index + 1, client);
		}
	}
}
