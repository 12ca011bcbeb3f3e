/*
 * Adapts a StudioConfiguration to the MobileDeviceInterface contract. A first group of methods
 * fixes delays and reads two boolean properties, and the overridden interface methods map onto
 * those values. Most timings are constants; only the trace and whole-screen flags come from
 * configuration, and the connect decision comes from a per-device setting. Nothing is cached, so
 * each call rereads the configuration.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.device.AbstractDeviceInfo;
import com.torlelin.device.TunableDeviceProperty;
import com.torlelin.device.DeviceUtils;
import com.torlelin.appconfig.MobileDeviceInterface;
import com.torlelin.utils.concurrent.Timeout;

import org.apache.commons.lang3.StringUtils;

class MinicapConfig implements MobileDeviceInterface {
	final StudioConfiguration config;

	MinicapConfig(StudioConfiguration cfg) {
		this.config = cfg;
	}

	/**
	 * Returns null, not false, when the device has no value for the setting, so callers can tell
	 * unset from an explicit false; any text other than "true" ignoring case gives false.
	 */
	public Boolean shouldConnectToRunningPaltielX(final AbstractDeviceInfo device) {
		final String propValue = DeviceUtils.readDeviceSetting(device,
				TunableDeviceProperty.CONNECT_TO_RUNNING_PALTIELX.getKey(), true);
		return StringUtils.isEmpty(propValue) ? null : Boolean.parseBoolean(propValue);
	}

	public Timeout getShortDelay() {
		return Timeout.of(10L);
	}

	public Timeout getDefaultDelay() {
		// Same value of 10 as getShortDelay, but through the int overload of Timeout.of.
		return Timeout.of(10);
	}

	public Timeout getLongDelay() {
		return Timeout.of(500L);
	}

	@Override
	public double getImageScale() {
		return 1.0d;
	}

	public boolean isTraceEnabled() {
		return config.getBooleanProperty(ProjectProperty.TRACE_MINICAP);
	}

	/**
	 * Takes a fifth of the device timeout with integer division; for example 12 gives 2.
	 */
	public long getPollTimeout(final long deviceTimeout) {
		return deviceTimeout / 5;
	}

	public Timeout getMediumDelay() {
		return Timeout.of(100L);
	}

	public Timeout getReadDelay() {
		return getDefaultDelay();
	}

	public Timeout getReadTimeout() {
		// Four read delays, that is four times the default delay of 10.
		return getReadDelay().multipliedBy(4);
	}

	public boolean isSendWholeScreens() {
		return config.getBooleanProperty(ProjectProperty.MINICAP_SEND_WHOLE_SCREENS);
	}

	public long getStartTimeoutMillis() {
		// Milliseconds, since getStartTimeout converts it with Timeout.ofMillis.
		return 5000;
	}

	// The device API as the minicap client and the automation devices call it, on the values above.

	@Override
	public Boolean matches(final AbstractDeviceInfo device) {
		// The nullable result follows shouldConnectToRunningPaltielX, so a device without the
		// setting yields null.
		return shouldConnectToRunningPaltielX(device);
	}

	@Override
	public Timeout getStartTimeout() {
		return Timeout.ofMillis(getStartTimeoutMillis());
	}

	@Override
	public Timeout getStopTimeout() {
		return getLongDelay();
	}

	@Override
	public Timeout getCaptureTimeout() {
		return getReadTimeout();
	}

	@Override
	public Timeout getRestartTimeout() {
		return getLongDelay();
	}

	@Override
	public Timeout getPollInterval() {
		return getMediumDelay();
	}

	@Override
	public Timeout getRetryInterval() {
		return getShortDelay();
	}

	@Override
	public boolean isScaled() {
		// The scale is fixed at 1.0, so this is always false.
		return getImageScale() != 1.0d;
	}

	@Override
	public long scaleTime(final long value) {
		// Scaling a time applies the one-fifth poll timeout rule; for example 500 becomes 100.
		return getPollTimeout(value);
	}

	@Override
	public boolean isEnabled() {
		// Enablement is tied to the whole-screens property.
		return isSendWholeScreens();
	}

	@Override
	public long getTimestamp() {
		// Yields the 5000 start-timeout constant on every call.
		return getStartTimeoutMillis();
	}
}
