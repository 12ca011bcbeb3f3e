/*
 * Declares how to connect to a host port, read the serial number, open sockets and close.
 */
package com.torlelin.device.ios;

import java.io.IOException;
import java.net.Socket;

public interface ValeriaConnection {
	public void connect(String host, int remotePort);

	public String getSerialNumber() throws IOException;

	public void close();

	Socket openSocket(String host, int remotePort) throws IOException;

	
}
