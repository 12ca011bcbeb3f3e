/*
 * Holds the target application of a device action that needs no screenshot, either as a ready
 * AppItem or as an identifier string. Subclasses record their operation's result and any exception
 * in the shared fields.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.appium.AppiumCapability;
import com.torlelin.image.agent.appium.AppiumCapabilitiesManager;
import com.torlelin.imagestudio.app.AppItem;

public abstract class ApplicationAction extends NoScreenDeviceAction {

	private static final long serialVersionUID = 1496624687579289604L;

	AppItem application = null;
	String packageName = null;
	protected Exception exception = null;
	protected boolean operationSucceeded;
	
	public AppItem getApplication() {
		return application;
	}

	public String getPackageName() {
		return packageName;
	}

	ApplicationAction(Device device, AppItem application) {
		super(device);
		this.application = application;
	}

	/**
	 * Builds an AppItem from the string: Android treats it as a package name, iOS apps as a bundle
	 * identifier, and any other device type as an app name.
	 */
	ApplicationAction(Device device, String packageName) {
		super(device);
		this.packageName = packageName;
		this.application = new AppItem();
		if (device.getDeviceType() == DeviceType.ANDROID) {
			application.setPackageName(packageName);
		} else if (device.getDeviceType() == DeviceType.IOS_APP) {
			application.setBundleIdentifier(packageName);
		} else {
			application.setAppName(packageName);
		}
		application.setType(device.getDeviceType());
	}


	public Exception getException() {
		return exception;
	}

	public boolean hasOperationSucceeded() {
		return operationSucceeded;
	}

	@Override
	public String toString() {
		// Only the string constructor sets packageName, so actions built from an AppItem describe
		// themselves with the item.
		if (packageName != null) {
			return packageName;
		}
		return application.toString();
	}

	public boolean isInstrumentedMode() {
		// With onlyMode on, this is true only when the INSTRUMENT capability is set for this
		// application and its value is true; otherwise it is always true.
		if (ProductConfig.onlyMode == true) {
			return AppiumCapabilitiesManager.MANAGER.getAppCapabilityValue(application,
					AppiumCapability.INSTRUMENT) != null && (Boolean)AppiumCapabilitiesManager.MANAGER.getAppCapabilityValue(application,
							AppiumCapability.INSTRUMENT);
		} else {
			return true;
		}
	}

}
