/*
 * Finds the usbmux device id for a serial on a remote host by sending a listen request and
 * watching for attach messages. If no match arrives within the time window, it falls back to the
 * cloud server cache.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Map;

import javax.net.SocketFactory;

import com.torlelin.device.ios.usbmux.MuxClient;
import com.torlelin.device.ios.usbmux.MuxProtocolHandler;
import com.torlelin.device.ios.usbmux.UsbDeviceInfo;
import com.torlelin.image.agent.cloudserver.simcard.CloudServerCache;

import lombok.SneakyThrows;

public class IosDeviceIdResolver {

	@SneakyThrows
	public static int connectAndFindDeviceId(String host, int port, String serial, SocketFactory socketFactory) {
		Socket socket = null;
		// With a factory, the socket connects to MuxClient.DEFAULT_PORT and the port argument is
		// unused. Without one, it connects to host:port with a 30-second timeout and the socket is
		// closed if that connect fails.
		if (socketFactory != null) {
			socket = socketFactory.createSocket(host, MuxClient.DEFAULT_PORT);
		} else {
			socket = new Socket();
			try {
				SocketAddress socketAddress = new InetSocketAddress(host, port);
				socket.connect(socketAddress, 30000);
			} catch (IOException e) {
				socket.close();
				throw e;
			}
		}

		try {
			MuxProtocolHandler muxHandler = new MuxProtocolHandler(socket);
			long startTime = System.currentTimeMillis();
			muxHandler.sendListen();
			// Reads for up to 30 seconds in total, and each read can itself wait 30 seconds, so a
			// late read may run past the window; a null result (a timed-out read) just loops
			// again.
			for (; System.currentTimeMillis() - startTime < 30000L; ) {
				Map<String, Object> message = muxHandler.readMessageWithTimeout(30000);
				if (message == null) {
					continue;
				}

				if (null != message && muxHandler.ATTACHED_TYPE.equals(message.get("messageType"))) {
					UsbDeviceInfo deviceInfo = (UsbDeviceInfo) message.get("USBMuxDevice");
					IosUsbmuxDevice device = new IosUsbmuxDevice(deviceInfo);

					// The first attach with an exact serial match returns its id; the finally
					// block still closes the socket.
					if (device.getSerialNumber().equals(serial)) {
						return device.getDeviceID();
					}
				}
			}
		} finally {
			socket.close();
		}
		// Reached only when no matching attach arrived: the cache is refreshed and its stored id
		// parsed, and a non-numeric id throws NumberFormatException. SneakyThrows lets checked
		// exceptions pass through undeclared.
		CloudServerCache.CACHE.pollCloudServerDevicesInfo();
		return Integer.parseInt(CloudServerCache.CACHE.getCloudServerDeviceInfo(serial).getIosDeviceId());
	}
}
