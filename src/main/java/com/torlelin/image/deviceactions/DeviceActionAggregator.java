/*
 * Keeps one ActionAggregator per execution device, so gestures on different devices are never
 * merged. The aggregator is created on the first action for its device, which also starts its
 * timeout thread.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.device.Device;
import com.torlelin.image.deviceactions.actions.AtomicAction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class maintains various device-dependent aggregators.
 */

public class DeviceActionAggregator {

	private Map<Device, ActionAggregator> aggregators = new ConcurrentHashMap<Device, ActionAggregator>();

	public void addAction(AtomicAction c) {
		if (!aggregators.containsKey(c.getDeviceForExecution())) {
			aggregators.put(c.getDeviceForExecution(), new ActionAggregator());
		}
		aggregators.get(c.getDeviceForExecution()).addAction(c);
	}

}
