/*
 * Predicate contract that reports, as a boxed Boolean, whether a given device satisfies the
 * implementation's criteria.
 */
package com.torlelin.device.ios.automation;

import com.torlelin.device.AbstractDeviceInfo;

public interface DeviceMatcher {

	Boolean matches(AbstractDeviceInfo device);

}
