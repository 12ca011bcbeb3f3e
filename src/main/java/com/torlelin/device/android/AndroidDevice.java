/*
 * Describes the operations the rest of the code uses on one attached Android device: properties,
 * shell commands, port forwards, package install, file transfer, screenshots and input events.
 * DdmAndroidDevice implements it on top of a ddmlib IDevice.
 */
package com.torlelin.device.android;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.SyncService;

import java.util.Map;
import java.util.concurrent.Future;

public interface AndroidDevice {
	String getDeviceSerialNumber();

    String getSerialNumber();

    @Deprecated
    Map<String, String> getProperties();

    String getProperty(String name);

	String getSystemProperty(String name);

	boolean isOnline();

    boolean isEmulator();

    boolean isOffline();

    SyncService getSyncService();

    byte[] getScreenshot();

	String executeShell(String command, long timeout);

	void createForward(int localPort, int remotePort);

	void removeForward(int localPort, int remotePort);

	String install(String apkPath, boolean reinstall, String... extraArgs);

	String uninstallPackage(String packageName);

	void reboot(String into);

	Future<Integer> getBattery();

	String getLanguage();

	String getName();

	IDevice getDevice();

	/**
	 * Delegates to getDevice, so implementations only need to provide that one method.
	 */
	default IDevice getIDevice() {
		return getDevice();
	}

    void pushFile(String local, String remote);

	void pullFile(String remote, String local);

    // input event:
	void startEventListener();
  	String readEvents();
    
  	// other utils:
  	boolean isARM();
}
