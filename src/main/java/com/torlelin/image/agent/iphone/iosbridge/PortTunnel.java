/*
 * Loopback TCP listener that relays each accepted local connection to a socket taken from a device
 * bridge. start binds the port and launches TunnelAcceptThread, which reads and writes this
 * object's socket fields and stop flag; close ends the loop and closes the sockets.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.torlelin.device.ios.usbmux.AbstractDeviceBridge;

import lombok.SneakyThrows;

public class PortTunnel {

	Socket clientSocket, serverSocket;

	ServerSocket listenSocket;

	/**
	 * 0 makes the OS pick a free port; start replaces it with the port actually bound and returns
	 * that port.
	 */
	int serverPort = 0;

	Thread thread = null;

	String name = null;

	/**
	 * volatile so that the accept thread sees the value set by close.
	 */
	public volatile boolean stop = false;

	AbstractDeviceBridge bridge;

	public PortTunnel(String name, AbstractDeviceBridge bridge) {
		this.name = name;
		this.bridge = bridge;
	}

	@SneakyThrows
	public int start() {
		listenSocket = new ServerSocket(serverPort, 0, InetAddress.getLoopbackAddress());

		serverPort = listenSocket.getLocalPort();

		thread = new TunnelAcceptThread(this, name + " tunnel server", listenSocket);
		thread.start();

		return serverPort;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * Each close ignores errors, which also covers sockets that are still null because start or
	 * accept never ran.
	 */
	public void close() {
		stop = true;
		if (thread != null) {
			thread.interrupt();
		}

		try {
			listenSocket.close();
		} catch (Exception e) {
		}

		try {
			serverSocket.close();
		} catch (Exception e) {
		}

		try {
			clientSocket.close();
		} catch (Exception e) {
		}
	}
}
