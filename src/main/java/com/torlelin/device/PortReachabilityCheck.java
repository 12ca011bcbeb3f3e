/*
 * Reports whether a TCP connection to the address succeeds within 5 seconds, without any proxy.
 * Every connect failure yields false, and the socket is closed in all cases, with close errors
 * ignored.
 */
package com.torlelin.device;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.concurrent.Callable;

class PortReachabilityCheck implements Callable<Boolean> {
	
	InetSocketAddress address = null;
	
	public PortReachabilityCheck(InetSocketAddress address) {
		this.address = address;
	}


	@Override
	public Boolean call() {
		Boolean isReachable = false;
		Socket s = new Socket(Proxy.NO_PROXY);
		try {
			s.connect(address, 5 * 1000);
			isReachable = true;
		} catch (Exception e) {
			isReachable = false;
		} finally {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
		return isReachable;
	}
	
}
