/*
 * Implements the location controller for a simulator device by rejecting every call: both setting
 * and clearing a location throw UnsupportedOperationException.
 */
package com.torlelin.device.ios;

import com.torlelin.device.LocationController;
import com.torlelin.utils.GeoLocation;

class UnsupportedLocationDevice implements LocationController {

	/**
	 * Kept from the constructor; neither method reads it.
	 */
	final IosSimulatorDevice device;
	
	UnsupportedLocationDevice(IosSimulatorDevice device) {
		this.device = device;
	}
	@Override
	public void setLocationListener(GeoLocation location) {
		throw new UnsupportedOperationException(
				"setLocation is not implemented for iOS Simulator Device");
	}

	@Override
	public void clearLocation() {
		throw new UnsupportedOperationException(
				"clearLocation is not implemented for iOS Simulator Device");
	}

}
