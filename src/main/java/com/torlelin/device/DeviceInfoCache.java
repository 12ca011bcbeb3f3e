/*
 * Caches one DeviceGenericInfo per device in a single shared instance, keyed by serial number or,
 * when that is null or empty, by device name. getOrCreateDeviceInfo builds or rebuilds an entry
 * through DeviceInfoMapper. updateWindowsPhoneInfo completes an entry by querying a WPDevice and,
 * for remote devices, pushes changes to the Cloud Server.
 */
package com.torlelin.device;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.image.agent.wp.WPDevice;
import com.torlelin.logging.Log4jConfig;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class DeviceInfoCache {
	private static Logger log = Log4jConfig.getLogger(DeviceInfoCache.class);
	private static final String PROPERTY_SEPARATOR = "___";
	
	private static DeviceInfoCache instance = new DeviceInfoCache();
	
	public static DeviceInfoCache getInstance() {
		return instance;
	}
	
	private HashMap<String, DeviceGenericInfo> infoByDevice;
	
	private DeviceInfoCache() {
		this.infoByDevice = new HashMap<String, DeviceGenericInfo>();
	}
	
	public void updateWindowsPhoneInfo(WPDevice device) {
		DeviceGenericInfo info = getOrCreateDeviceInfo(device);
		if(info == null) {
			return;
		}
		log.info(info);
		try {
			// The device is queried only while the cached manufacturer is null or empty, so an
			// entry that is already filled in is not queried again.
			if(info.getManufacture() == null || info.getManufacture().isEmpty()) {
				WPGeneralMsg wpMsg = WPDeviceManager.getInstance().getDeviceInfo((Device) device);
				if(!wpMsg.isError()) {
					boolean changed = false;
					String propertyLine = wpMsg.getValue();
					// The reply must hold four "___"-separated fields in the order manufacturer,
					// model, version, density; with fewer, indexing throws and the outer catch
					// stores UNKNOWN.
					String[] result = propertyLine.split(PROPERTY_SEPARATOR);
					String manufacture = result[0];
					String model = result[1];
					String version = result[2];
					String density = result[3];
					// Only a manufacturer that differs from the cached one sets changed, and
					// changed gates the Cloud Server update.
					if(manufacture != null && !manufacture.equals(info.getManufacture())) {
						changed = true;
					}
					info.setManufacture(manufacture); 
					info.setModel(model);
					info.setVersion(version);
					info.setScreenSize(density);
					// The inner catch keeps a Cloud Server failure from reaching the outer catch,
					// so the fields just read from the device are not replaced by UNKNOWN.
					try {
						if(device.getDeviceInfo().isRemote() && changed) {
							CloudServerClient csClient = CloudServerClient.getInstance();
							CloudServerDeviceInfo cloudServerDeviceInfo = new CloudServerDeviceInfo();
							cloudServerDeviceInfo.setDeviceId(device.getDeviceInfo().getSerialNumber());
							cloudServerDeviceInfo.setManufacturer(manufacture);
							cloudServerDeviceInfo.setDeviceModel(model);
							cloudServerDeviceInfo.setOsVersion(version);
							csClient.updateDeviceInfo(cloudServerDeviceInfo);
						}
					} catch(Exception e) {
						log.warn("Cannot update Windows Phone device properties on Cloud Server", e);
					}
				}
			}
		} catch(Exception e) {
			log.warn("Cannot retrieve device info from Windows Phone device", e);
			// Screen size is left as it was, and UNKNOWN counts as a present manufacturer, so
			// later calls skip the query unless the entry is rebuilt.
			info.setManufacture("UNKNOWN");
			info.setModel("UNKNOWN");
			info.setVersion("UNKNOWN");
		}
	}
	
	/**
	 * Uses the same serial-or-name key as getOrCreateDeviceInfo and returns true only when an
	 * entry existed and was removed.
	 */
	public boolean removeDeviceInfo(Device device) {
		if(device == null || device.getDeviceInfo() == null)
			return false;
		String serialNumber = device.getDeviceInfo().getSerialNumber();
		if(serialNumber == null || serialNumber.isEmpty()){
			serialNumber = device.getDeviceInfo().getName();
		}
		
		if(this.infoByDevice.remove(serialNumber) == null)
			return false;
		else {
			log.info("DeviceGenericInfo was removed to device : " + serialNumber);
			return true;
		}
	}
	
	private boolean isInfoValid(DeviceGenericInfo info, DeviceInfo deviceInfo){
		// && binds tighter than ||, so this check covers iOS on a "usb" host or any Android
		// device; for example, an Android entry with version "Unknown" is invalid and gets
		// rebuilt, while every other case is valid.
		if("iOS".equals(info.getOs()) && "usb".equals(deviceInfo.getHost()) || "Android".equals(info.getOs())) {
			return info.getVersion() != null && !info.getVersion().isEmpty() && !"Unknown".equals(info.getVersion());
		}
		return true;
	}
	
	public DeviceGenericInfo getOrCreateDeviceInfo(Device device) {
		if(device == null || device.getDeviceInfo() == null)
			return new DeviceGenericInfo();
		String serialNumber = device.getDeviceInfo().getSerialNumber();
		if(serialNumber == null || serialNumber.isEmpty()){
			serialNumber = device.getDeviceInfo().getName();
		}
		
		DeviceGenericInfo info = this.infoByDevice.get(serialNumber);
		
		if(info == null || !isInfoValid(info, device.getDeviceInfo())) {
			if(device.getDeviceInfo().isRemote()) {
				info = DeviceInfoMapper.fromCloudDevice(device);
			} else {
				info = DeviceInfoMapper.fromDevice(device);
			}
			
			this.infoByDevice.put(serialNumber, info);
		}
		
		if(info != null && device instanceof IosDevice) {
				((IosDevice) device).setVersion(info.getVersion());
		}
		
		setHostInfo(device, info);
		return info;
	}

	/**
	 * Stamps the device's unique id into info as its host on each call; if reading the id throws,
	 * host is cleared instead.
	 */
	private void setHostInfo(Device device, DeviceGenericInfo info) {
		try {
			if (info != null && device.getDeviceInfo() != null && device.getDeviceInfo().getUniqueId() != null) {
				info.setHost(device.getDeviceInfo().getUniqueId());
			}
		} catch (Exception e) {
			info.setHost(null);
		}
	}
}
