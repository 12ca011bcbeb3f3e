/*
 * Routes socket and channel connections through one forwarding port on a host. A request for
 * remotePort connects directly. Any other port connects to remotePort and passes the wanted port
 * to configureForwarderSocket: with remotePort 5555, a request for 9222 dials 5555 and forwards to
 * 9222. Checked exceptions leave through sneakyThrow unwrapped.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.device.adb.chrome.SocketChannelFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

class PortForwardingSocketFactory implements SocketChannelFactory {

	private String hostname;
	private int remotePort;

	public PortForwardingSocketFactory(String hostname, int remotePort) {
		this.hostname = hostname;
		this.remotePort = remotePort;
	}

	/**
	 * Ignores addr and always dials the stored hostname, unlike connectSocket, which dials the
	 * address it is given.
	 */
	public void connect(SocketChannel channel, String addr, int port) {
		try {
			if (port != remotePort) {
				channel.connect(new InetSocketAddress(hostname, remotePort));
				AgentManagementClientFactory.configureForwarderSocket(channel.socket(), port);
			} else {
				channel.connect(new InetSocketAddress(hostname, port));
			}
		} catch (Throwable e) {
			sneakyThrow(e);
		}
	}

	@Override
	public void connectSocket(Socket sock, InetAddress localaddr, int localport,
			InetAddress addr, int port, int timeout) {
		try {
			sock.bind(new InetSocketAddress(localaddr, localport));
			connectSocket(sock, addr, port, timeout);
		} catch (Throwable e) {
			sneakyThrow(e);
		}
	}

	@Override
	public void connectSocket(Socket sock, InetAddress addr, int port,
			int timeout) {
		try {
			if(remotePort == port){
				sock.connect(new InetSocketAddress(addr, port), timeout);
			}else{
				sock.connect(new InetSocketAddress(addr, remotePort), timeout);
				AgentManagementClientFactory.configureForwarderSocket(sock, port);
			}
		} catch (Throwable e) {
			sneakyThrow(e);
		}
	}

	/**
	 * The cast to T is erased at runtime, so the original Throwable is thrown as is and the
	 * RuntimeException return is never produced.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
	    throw (T)t;
	}
}
