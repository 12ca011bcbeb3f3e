/*
 * Singleton holding a current device and a device set for the multiplier feature, registered as a
 * device listener through its subclass. isCompatibleDevice compares device types with IOS_APP
 * folded into IOS and requires the other device to be in debug mode. Role icons are resolved by
 * mapping a RollMode to a resource path and loading it through ActionTracker.
 * isManualMultiplierEnabled checks the active license features for either platform's manual
 * multiplier.
 */
package com.torlelin.image.sync;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.licenseutil.FeatureLicenseManager;
import com.torlelin.licenseutil.LicenseFeature;

import imagestudio.actions.ActionTracker;

import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class DeviceMultiplierManager implements DeviceListener {

	/**
	 * Built as the registering subclass, so class initialization also adds it to DeviceManager's
	 * listeners.
	 */
	private static DeviceMultiplierManager INSTANCE = new RegisteredDeviceMultiplierManager();
	private static Logger _log = Logger.getLogger(DeviceMultiplierManager.class);
	private AbstractDevice device = null;
	private Set<AbstractDevice> devices = new HashSet<AbstractDevice>();;
	
	
	
	public static DeviceMultiplierManager getInstance(){
		 return INSTANCE;
	}
	
	private void resetRoles() {
	}
	
	
	/**
	 * With no current device every device is compatible. Example: current IOS_APP and other IOS in
	 * debug mode gives true; the same pair with the other not in debug mode gives false.
	 */
	public boolean isCompatibleDevice(Device other) {
		if (device==null){
			return true;
		} else {
			// IOS_APP devices are treated as IOS; the other device must be in debug mode
			return ((device.getDeviceType().equals(DeviceType.IOS_APP)?DeviceType.IOS:device.getDeviceType()).equals((other.getDeviceType().equals(DeviceType.IOS_APP)?DeviceType.IOS:other.getDeviceType())) && other.isDebugMode());
		}
	}

	public AbstractDevice getDevice() {
		return device;
	}
	
	
	/**
	 * Returns the live set itself, so callers' changes affect this manager's state.
	 */
	public Set<AbstractDevice> getDevices() {
		return devices;
	}

	@Override
	public synchronized void deviceStatusChange(Device device, DeviceStatus deviceStatus) {
		// Open and every other status both return without action.
		if (deviceStatus==DeviceStatus.Open){
			return;
		}
	}

	@Override
	public void deviceAdded(Device device) {
	}

	@Override
	public void deviceRemoved(Device device) {
	}


	
	@Override
	public void stopRecording(Device device) {
	}

	@Override
	public void deviceEdited(Device device) {

	}
	
	public void clearDevices() {
	}
	
public static boolean isManualMultiplierEnabled() {
		
		// True when either the Android or the iOS manual multiplier feature is active.
		return FeatureLicenseManager.getInstance().getActiveFeatureIds().contains(LicenseFeature.MANUAL_MULTIPLIER_ANDROID) ||  FeatureLicenseManager.getInstance().getActiveFeatureIds().contains(LicenseFeature.MANUAL_MULTIPLIER_IOS);
	}

	public ImageIcon getRoleIcon(RollMode roleMode){
		return ActionTracker.createImageIcon(getRoleIconPath(roleMode));
	}

	/**
	 * A null roleMode makes the switch throw NullPointerException.
	 */
	public String getRoleIconPath(RollMode roleMode){
		String ret = "";
		switch(roleMode){
		case FOLLOWER: ret="/imagestudio/resources/ico_Follower"; break;
		case LEADER: ret="/imagestudio/resources/ico_Leader"; break;
		case NO_ROLL :  ret="/imagestudio/resources/ico_disabled";break;
		}
		return ret;
	}
	
}
