/*
 * Reads the PINs of BlackBerry devices attached over USB and returns them as lowercase hex strings
 * without a 0x prefix, so a PIN of 255 becomes "ff". The class is used through a lazily created
 * shared instance.
 */
package com.torlelin.image.agent.blackberry;

import com.codewithcontent.experitest.mobileRemote.windows.bbusb.ExperitestUsbChannelImpl;
import com.torlelin.device.DeviceManager;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.BlackBerryDriverDetector;

import java.util.ArrayList;
import java.util.List;

public class PinScanner {
	private static PinScanner instance;
	public List<Object> getPins() {
		List<Object> ret = new ArrayList<Object>();
		try {
			List<Long> pins = ExperitestUsbChannelImpl.GetPINs();
			for (Long devicePin : pins) {
				ret.add(Long.toHexString(devicePin));
			}
		} catch (Exception e) {
			// A failure is logged, and whatever was collected before it is returned, which may be
			// an empty list.
			Log4jConfig.getLogger(this).warn("", e);
		}
		return ret;
	}
	
	/**
	 * Returns only PINs not yet registered with DeviceManager, matched on BlackBerryDevice.PREFIX plus
	 * the hex PIN.
	 */
	public List<Object> getUnregisteredPins(){
		List<Object> ret = new ArrayList<Object>();
		// Without the BlackBerry driver nothing is scanned and an empty list is returned.
		if(!BlackBerryDriverDetector.isBlackBerryDriverInstalled()) {
			Log4jConfig.getLogger(this).warn("BlackBerry Desktop should be installed");
			return new ArrayList<Object>();
		}
		
		try {
			List<Long> pins = ExperitestUsbChannelImpl.GetPINs();
			for (Long devicePin : pins) {
				if(DeviceManager.getInstance().findDeviceByUdid(BlackBerryDevice.PREFIX + Long.toHexString(devicePin)) == null) {
					ret.add(Long.toHexString(devicePin));
				}
			}
		} catch (Exception e){
			
		}
		// Scan errors are dropped without logging, so this returns whatever was found before the
		// error.
		return ret;
	}

	public static PinScanner getInstance() {
		if (instance == null) {
			instance = new PinScanner();
		}
		return instance;
	}
}
