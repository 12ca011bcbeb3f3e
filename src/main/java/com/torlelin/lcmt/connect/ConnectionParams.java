package com.torlelin.lcmt.connect;

import java.io.Serializable;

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
