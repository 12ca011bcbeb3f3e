package com.torlelin.imagestudio.model;

import com.torlelin.device.DevicePropertyKey;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.ManagedDevice;
import com.torlelin.appconfig.MobileDeviceInterface;
import com.torlelin.utils.concurrent.Timeout;

import org.apache.commons.lang3.StringUtils;

/**
 * Fixed timing values for the minicap device interface. Only the trace and whole-screen flags come
 * from configuration.
 */
class MinicapConfig implements MobileDeviceInterface {
	final StudioConfiguration config;

	MinicapConfig(StudioConfiguration cfg) {
		this.config = cfg;
	}

	@Override
	public Boolean shouldConnectToRunningPaltielX(final ManagedDevice device) {
		final String propValue = DeviceUtils.readDeviceSetting(device,
				DevicePropertyKey.CONNECT_TO_RUNNING_PALTIELX.getKey(), true);
		// An empty or missing setting gives null, meaning unspecified, rather than false.
		return StringUtils.isEmpty(propValue) ? null : Boolean.parseBoolean(propValue);
	}

	@Override
	public Timeout getShortDelay() {
		return Timeout.of(10L);
	}

	@Override
	public Timeout getDefaultDelay() {
		return Timeout.of(10);
	}

	@Override
	public Timeout getLongDelay() {
		return Timeout.of(500L);
	}

	@Override
	public double getImageScale() {
		return 1.0d;
	}

	@Override
	public boolean isTraceEnabled() {
		return config.getBooleanProperty(ProjectProperty.TRACE_MINICAP);
	}

	@Override
	public long getPollTimeout(final long deviceTimeout) {
		// Integer division, so a device timeout of 5000 gives 1000 and a timeout under 5 gives 0.
		return deviceTimeout / 5;
	}

	@Override
	public Timeout getMediumDelay() {
		return Timeout.of(100L);
	}

	@Override
	public Timeout getReadDelay() {
		return getDefaultDelay();
	}

	@Override
	public Timeout getReadTimeout() {
		// Four read delays: 4 × 10 = 40 in Timeout's units.
		return getReadDelay().multipliedBy(4);
	}

	@Override
	public boolean isSendWholeScreens() {
		return config.getBooleanProperty(ProjectProperty.MINICAP_SEND_WHOLE_SCREENS);
	}

	@Override
	public long getStartTimeoutMillis() {
		return 5000;
	}
}
