package com.torlelin.lcmt.connect;

import java.io.Serializable;
import java.net.URI;

/**
 * Where and as whom a tool connects.
 */
public class ConnectionParams implements Serializable {
	private static final long serialVersionUID = 1L;

	private String url;
	private String userName;
	private String password;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** The scheme and host of the URL, such as "http://server". */
	public String getHost() {
		URI uri = URI.create(url.trim());
		return uri.getScheme() + "://" + uri.getHost();
	}

	/** The port of the URL, or the scheme's default port. */
	public int getPort() {
		URI uri = URI.create(url.trim());
		return uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
