/*
 * DeviceHandler with no screen. initScreen and releaseScreen do nothing, getScreen returns null,
 * and setScreen accepts only null. startScreen, stopScreen and isScreenReady throw
 * InternalException with OPERATION_FAILURE.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;

public class UilessPort implements DeviceHandler {
	@Override
	public void initScreen() {
	}

	@Override
	public void startScreen() {
		unsupported("preDisplayMonitors");
	}

	@Override
	public void stopScreen() {
		unsupported("postDisplayMonitors");
	}

	@Override
	public void releaseScreen() {
	}

	@Override
	public RecorderWindow getScreen() {
		return null;
	}

	@Override
	public void setScreen(RecorderWindow screen) {
		// A null screen is accepted silently. Any non-null window throws.
		if (null != screen) {
			unsupported("setUiFrame");
		}
	}

	@Override
	public boolean isScreenReady() {
		unsupported("startOpeningIfIsNot");
		return false;
	}

	private void unsupported(String methodName) {
		throw new InternalException(null, methodName
				+ "() is not supported in UilessPort",
				InternalException.OPERATION_FAILURE);
	}

	@Override
	public DeviceHandlerFactory getHandlerFactory(Device device) {
		return new UilessPortProvider(this);
	}
}
