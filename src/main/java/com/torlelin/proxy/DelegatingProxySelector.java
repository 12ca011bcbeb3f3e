/*
 * A single shared ProxySelector that forwards to a configurable delegate, optionally only for one
 * host and port. With an override set, only URIs matching that host and port go to the delegate
 * and all others connect directly. Without one, every URI goes to the delegate, or connects
 * directly if no delegate is set.
 */
package com.torlelin.proxy;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DelegatingProxySelector extends ProxySelector {

	private static DelegatingProxySelector instance = new DelegatingProxySelector();

	public static DelegatingProxySelector getInstance() {
		return instance;
	}

	private ProxySelector delegate = null;
	private String host = null;
	private int port = -1;

	private DelegatingProxySelector() {
		// singleton, see getInstance()
	}

	public void setDelegate(ProxySelector defaultProxySelector) {
		this.delegate = defaultProxySelector;
	}

	public void setOverride(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public List<Proxy> select(URI uri) {
		if (uri == null) {
			throw new IllegalArgumentException("URI can't be null.");
		}

		if (host != null) {
			if (host.equals(uri.getHost()) && port == (uri.getPort()) && (delegate != null)) {
				return delegate.select(uri);
			} else {
				List<Proxy> list = new ArrayList<Proxy>();
				list.add(Proxy.NO_PROXY);
				return list;
			}
		} else if (delegate != null)
			return delegate.select(uri);
		else {
			List<Proxy> list = new ArrayList<Proxy>();
			list.add(Proxy.NO_PROXY);
			return list;
		}
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		if (delegate != null)
			delegate.connectFailed(uri, sa, ioe);
	}

}
