/*
 * Supplies the UsbHttpClient's usbmux socket to the Apache connection layer instead of opening a
 * new connection. createSocket returns that socket and connectSocket returns its argument without
 * connecting, so the address in a request plays no part.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.params.HttpParams;

public class UsbSocketFactory implements SchemeSocketFactory {
	
	public UsbSocketFactory(final UsbHttpClient client){
		this.client = client;
	}
	final UsbHttpClient client;
	@Override
	public Socket connectSocket(final Socket sock, final InetSocketAddress remoteAddress, final InetSocketAddress localAddress, final HttpParams params){
		return sock;
	}

	@Override
	public Socket createSocket(final HttpParams params) {
		return client.socket;
	}

	@Override
	public boolean isSecure(final Socket sock) {
		return false;
	}

}
