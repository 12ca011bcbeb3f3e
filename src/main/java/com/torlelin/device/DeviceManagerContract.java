package com.torlelin.device;

import com.torlelin.device.android.ScreenEventListener;
import com.torlelin.image.agent.iphone.iosbridge.IosUsbmuxDevice;
import com.torlelin.image.agent.wp.WPDevice;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Device registry contract covering lookup by serial or udid, connect and disconnect events,
 * status changes and selection for each platform.
 */
public interface DeviceManagerContract {

   Device findDevice(String serial);

   List<Device> getDevices();

   Device findDeviceBySerial(String serial);

   void deviceConnected(IosUsbmuxDevice device);

   List<DeviceConnectionListener> getBridgeDevices();

   void deviceDisconnected(IosUsbmuxDevice usbmuxDevice);

   List<ScreenEventListener> getAndroidListeners();

   List<Device> findDevices(Set<DeviceType> types);

   List<WPDevice> getWindowsPhoneDevices();

   String assignUniqueName(Device parent, String devicename);

   void deviceStatusChange(Device deviceControl, DeviceStatus status);

   Device findDeviceByUdid(String serial);

   String getHostName(String serialNumber);

   /**
    * The flags choose matching by udid and a Perfecto-specific selection mode.
    */
   Collection<? extends Device> selectDevices(List<IosUsbmuxDevice> acceptableDevices, boolean getByUdid, boolean perfecto);

   Collection<? extends Device> getAllBlackBerryDevices();

   boolean isKnown(Device deviceControl);

   void removeDevice(Device deviceControl);

   /**
    * The flags choose whether each device is checked and whether VNC devices are included.
    */
   Collection<? extends Device> getAvailableDevices(boolean checkDevice, boolean includeVnc);

   boolean addDevice(Device deviceControl);

   void notifyStopRecording(Device deviceControl);
}
