package com.torlelin.image.agent.appium;

import java.util.HashMap;
import java.util.Map;

/**
 * Pojo class that represents one applications Appium capabilities.
 */
public class AppCapabilities {
	/**
	 * Keyed by capability; setting a capability again replaces its value, and a null value is
	 * stored as a mapping.
	 */
	private Map<AppiumCapability, Object> capabilityValues;
	private AppPlatform platform;

	/**
	 * Creates an Appium capabilities instance to be used.
	 * @param platform The platform type of the application.
	 */
	public AppCapabilities(AppPlatform platform) {
		capabilityValues = new HashMap<>();
		this.platform = platform;
	}

	/**
	 * Sets a capability and its value.
	 * @param capability The capability that value will be assigned to.
	 * @param value The value for the capability.
	 */
	public void setCapability(AppiumCapability capability, Object value){
		capabilityValues.put(capability, value);
	}

	/**
	 * Gets the value of a given capability.
	 * @param capability The capability to retrieve its value.
	 * @return The value of the capability.
	 */
	public Object getCapability(AppiumCapability capability){
		return capabilityValues.get(capability);
	}

	/**
	 * All of the capabilities that this class represents.
	 * @return All of the capabilities that this class represents.
	 */
	public Map<AppiumCapability, Object> getCapabilities(){
		// Returns the live map itself, so changes made through it change this instance.
		return capabilityValues;
	}

	/**
	 * Returns the platform that was used in creation.
	 * @return The platform that was used in creation.
	 */
	public AppPlatform getPlatform() {
		return platform;
	}
}
