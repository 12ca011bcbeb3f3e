package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.image.agent.iphone.iosbridge.IosUsbmuxDevice;
import com.torlelin.image.agent.iphone.iosbridge.PortTunnel;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Makes a device port reachable for one exchange. A device on USB gets a loopback tunnel on the
 * port's own number that forwards to the device through the usbmux bridge; a device on another
 * host is reached directly, so nothing is opened for it.
 */
public class PortForwarder {
	private final PortTunnel tunnel;

	private PortForwarder(PortTunnel tunnel) {
		this.tunnel = tunnel;
	}

	public static PortForwarder open(IosUsbmuxDevice device, BridgePort port, String host) {
		if (device == null || host == null || !host.toLowerCase().startsWith("usb")) {
			return new PortForwarder(null);
		}
		device.getBridgeSocket(port);
		PortTunnel tunnel = new PortTunnel(port.name(), device.getBridge(port));
		tunnel.setServerPort(port.getPort());
		tunnel.start();
		return new PortForwarder(tunnel);
	}

	public void close() {
		if (tunnel == null) {
			return;
		}
		tunnel.close();
		// Wakes the accept loop, which then sees the stop flag and releases the port.
		try (Socket wake = new Socket(InetAddress.getLoopbackAddress(), tunnel.getServerPort())) {
		} catch (Exception e) {
		}
	}
}
