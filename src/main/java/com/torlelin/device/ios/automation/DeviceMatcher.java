package com.torlelin.device.ios.automation;

import com.torlelin.device.AbstractDevice2;

/**
 * Decides whether a given device satisfies some condition.
 */
public interface DeviceMatcher {

	Boolean matches(AbstractDevice2 device);

}
