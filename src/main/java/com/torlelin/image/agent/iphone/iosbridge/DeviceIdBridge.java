/*
 * Device bridge whose port is resolved by looking up the usbmux device id for the requested
 * serial, either in the local discovery or from a remote mux.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import javax.net.SocketFactory;

import com.torlelin.device.ios.usbmux.AbstractDeviceBridge;
import com.torlelin.device.ios.usbmux.BridgePort;

public class DeviceIdBridge extends AbstractDeviceBridge {

	public DeviceIdBridge(String deviceId,
						  BridgePort deviceBridge, String ipAddress, int port, SocketFactory socketFactory) {
		super(ipAddress, port, socketFactory);
		// Takes the port from the bridge port itself, while the other constructor takes the port
		// as an argument.
		open(deviceId, deviceBridge, deviceBridge.getPort());
	}

	public DeviceIdBridge(String deviceId,
						  BridgePort deviceBridge, int port) {
		open(deviceId, deviceBridge, port);
	}

	private boolean isLocalHost(String host) {
		boolean result = false;
		if (host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1")) {
			result = true;
		}
		return result;
	}

	@Override
	protected int resolvePort() {
		int result = -1;

		// host, port, requestedSerial and socketFactory are inherited fields; in both branches a
		// failure is logged and -1 is returned.
		if (isLocalHost(host)) {
			try {
				result = IosDeviceDiscovery.getInstance().findDeviceId(requestedSerial);
			} catch (Exception e) {
				_log.error("Cannot get ios device id", e);
			}
		} else {
			try {
				result = IosDeviceIdResolver.connectAndFindDeviceId(host, port, requestedSerial, socketFactory);
			} catch (Exception e) {
				_log.error("Cannot get ios device id from cloud server", e);
			}
		}

		return result;
	}

}
