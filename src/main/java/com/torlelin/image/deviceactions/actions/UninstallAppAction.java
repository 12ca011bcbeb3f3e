/*
 * Uninstalls an application from the execution device. When that fails it reports false and keeps
 * the exception.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.imagestudio.app.AppItem;

public class UninstallAppAction extends ApplicationAction {

	private static final long serialVersionUID = 4456136903753219802L;
	

	public UninstallAppAction(Device device, String packageName) {
		super(device, packageName);
		this.type = ActionType.UninstallApplication;
	}

	public UninstallAppAction(Device device, AppItem appItem) {
		super(device, appItem);
		this.type = ActionType.UninstallApplication;
	}

	@Override
	public boolean internalExecute() {
		Device device = getDeviceForExecution();
		try {
			// A missing application or device gives false without attempting the uninstall.
			if (application == null || device == null) {
				return false;
			}
			_log.info("Start uninstalling " + application.getName() + " on device " + device.getDeviceInfo().getName());
			return device.uninstallApp(application.getDisplayName(), true);
		} catch (Exception e) {
			// Kept so that getException can show why the uninstall failed.
			exception = e;
			return false;
		}
	}

	@Override
	public String getActionDescription() {
		// Describes itself by package name, or by the AppItem when built from one.
		return toString();
	}
	
}
