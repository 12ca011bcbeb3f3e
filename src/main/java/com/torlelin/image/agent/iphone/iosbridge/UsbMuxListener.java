/*
 * Turns usbmux attach, detach and listener-stop callbacks into IosDeviceDiscovery updates. Each
 * attached device is given the listener's host and port and the secured flag passed to the
 * constructor.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import java.util.Iterator;
import java.util.List;

import com.torlelin.device.ios.usbmux.DeviceEventListener;
import com.torlelin.device.ios.usbmux.MuxDeviceListener;
import com.torlelin.device.ios.usbmux.UsbDeviceInfo;

class UsbMuxListener implements DeviceEventListener {

	private  boolean secured = false;

	public UsbMuxListener(IosDeviceDiscovery manager, boolean secured) {
		this.manager = manager;
		this.secured = secured;
	}

	final IosDeviceDiscovery manager;

	@Override
	public void deviceAttached(MuxDeviceListener deviceListener, UsbDeviceInfo dinfo) {
		// onDeviceConnected merges by serial, so an existing entry may take the place of this new
		// object.
		IosUsbmuxDevice device = new IosUsbmuxDevice(dinfo);
		device.setHost(deviceListener.getHost(), deviceListener.getPort(), secured);
		IosDeviceDiscovery.getInstance().onDeviceConnected(device);
	}

	@Override
	public void deviceDetached(MuxDeviceListener deviceListener, Integer deviceId) {
		// Looks the device up by id and by the listener's host:port; if nothing matches,
		// onDeviceDisconnected logs a warning, and removing null from a list holding no nulls
		// changes nothing.
		IosUsbmuxDevice device = manager.findDevice(deviceId, deviceListener.getHost(),
				deviceListener.getPort());
		manager.onDeviceDisconnected(device);
		manager.devices.remove(device);
	}

	@Override
	public void listenerStopped(MuxDeviceListener deviceListener) {
		// Uses the live list with an explicit Iterator so that matching entries can be removed in
		// place without a ConcurrentModificationException.
		List<IosUsbmuxDevice> devices = manager.getDevices();
		String host = deviceListener.getHost();
		int port = deviceListener.getPort();
		String hostAndPort = host + ":" + port;
		// Only devices from this listener's host:port are reported disconnected and removed.
		for (Iterator<IosUsbmuxDevice> it = devices.iterator(); it.hasNext();) {
			IosUsbmuxDevice device = it.next();
			if (hostAndPort.equals(device.getHostAndPort())) {
				manager.onDeviceDisconnected(device);
				it.remove();
			}
		}
	}
}
