/*
 * Holds proxy configuration, loads it from and saves it to StudioConfiguration properties, and
 * applies it to the JVM through system properties and a default Authenticator. loadFromPreferences
 * keeps a copy of what it read, so saveToPreferences can report whether anything changed; matches
 * and checkEquals do that comparison. applySystemProperties is the step that makes the settings
 * take effect.
 */
package com.torlelin.imagestudio;

import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.model.StudioConfiguration;

import java.net.Authenticator;

import org.apache.http.client.utils.URIBuilder;

public class ProxySettings {
	private boolean enabled = false;
	private boolean useSystemProxy = false;
	private String host = "";
	/**
	 * -1 means no port; applySystemProperties rejects -1 or any lower value.
	 */
	private int    port = -1;
	/**
	 * Pipe-separated hosts, in the http.nonProxyHosts format, that bypass the proxy.
	 */
	private String excludeList = "localhost|127.0.0.1";
	/**
	 * Package-private so ProxyAuthenticator can read the current credentials.
	 */
	String username = "";
	String password = "";
	/**
	 * Snapshot taken by loadFromPreferences; while it is null, saveToPreferences always reports a
	 * change.
	 */
	private ProxySettings original = null;
	
	public ProxySettings() {
	}

	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public boolean isUseSystemProxy() {
		return useSystemProxy;
	}
	public void setUseSystemProxy(boolean useSystemProxy) {
		this.useSystemProxy = useSystemProxy;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}

	public String getExcludeList() {
		return excludeList;
	}

	public void setExcludeList(String excludeList) {
		this.excludeList = excludeList;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns null on success and an error text when a manual proxy lacks a host or port. Disabled
	 * and system-proxy modes only set java.net.useSystemProxies. A manual proxy sets host and port
	 * for both http and https, e.g. port 8080 becomes "8080" in both port properties. It sets the
	 * exclude list only when non-empty, and credentials only when both username and password are
	 * non-empty.
	 */
	public String applySystemProperties() {
		if(!enabled) {
			System.setProperty("java.net.useSystemProxies", "false");
			return null;
		}
		if(useSystemProxy) {
			System.setProperty("java.net.useSystemProxies", "true");
			return null;
		}
		System.setProperty("java.net.useSystemProxies", "false");
		if(host == null || host.isEmpty() || port <= -1) {
			return "proxy host or port is not provided";
		}
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", String.valueOf(port));
		if(excludeList != null && !excludeList.isEmpty()) {
			System.setProperty("http.nonProxyHosts", excludeList);
		}
		if(username != null && !username.isEmpty() && password != null && !password.isEmpty() ) {
			// The authenticator holds this object itself, not a copy.
			Authenticator.setDefault(new ProxyAuthenticator(this));
			System.setProperty("http.proxyUser", username);
			System.setProperty("http.proxyPassword", password);
		}
		return null;
	}

	/**
	 * The password is left out of the text.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Enabled: " + enabled);
		sb.append(", use system: " + useSystemProxy);
		sb.append(", host: " + host);
		sb.append(", port: " + port);
		sb.append(", exclude: " + excludeList);
		sb.append(", username: " + username);
		
		return sb.toString();
	}
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public ProxySettings loadFromPreferences() {
		// Only the exact string true turns either flag on; anything else, including a missing
		// value, gives false.
		enabled = "true".equals(StudioConfiguration.getInstance2().getProperty("proxy.enabled"));
		useSystemProxy = "true".equals(StudioConfiguration.getInstance2().getProperty("proxy.useSystem"));
		host = StudioConfiguration.getInstance2().getProperty("proxy.host");
		try { 
			// An absent or non-numeric port leaves the current value.
			port = Integer.parseInt(StudioConfiguration.getInstance2().getProperty("proxy.port")); 
		} catch (Exception ignored) {}
		
		excludeList = StudioConfiguration.getInstance2().getProperty("proxy.excludeList");
		if(excludeList == null || excludeList.isEmpty()) {
			excludeList = "127.0.0.1|localhost";
		}
		username = StudioConfiguration.getInstance2().getProperty("proxy.username");
		password = StudioConfiguration.getInstance2().getProperty("proxy.password");
		original = copy(); 
		
		return this;
	}
	
	public boolean saveToPreferences() {
		// Compared before writing. The snapshot is not refreshed afterwards, so a later save still
		// compares against the values loaded first; true means something differs.
		boolean isEquals = matches(original);
		
		StudioConfiguration.getInstance2().setProperty("proxy.enabled", Boolean.toString(enabled));
		StudioConfiguration.getInstance2().setProperty("proxy.useSystem", Boolean.toString(useSystemProxy));
		StudioConfiguration.getInstance2().setProperty("proxy.host", host);
		StudioConfiguration.getInstance2().setProperty("proxy.port", Integer.toString(port));
		StudioConfiguration.getInstance2().setProperty("proxy.excludeList", excludeList);
		StudioConfiguration.getInstance2().setProperty("proxy.username", username);
		StudioConfiguration.getInstance2().setProperty("proxy.password", password);
		
		return !isEquals;
	}

	/**
	 * Compares enabled, useSystemProxy, host, port, username and password, with the text fields
	 * going through checkEquals.
	 */
	public boolean matches(ProxySettings other) {
		if(other == null) {
			return false;
		}
		if(other.enabled != enabled) {
			return false;
		}
		if(other.useSystemProxy != useSystemProxy) {
			return false;
		}
		if(!checkEquals(other.host,host)) {
			return false;
		}
		if(other.port != port) {
			return false;
		}
		if(!checkEquals(other.username,username)) {
			return false;
		}
		if(!checkEquals(other.password,password)) {
			return false;
		}
		return true;
	}
	
	private boolean checkEquals(String str1, String str2) {
		// Null and empty count as equal, e.g. null and "" match, while "a" and null do not.
		if((str1 == null || str1.isEmpty()) && (str2 == null || str2.isEmpty())) {
			return true;
		} else if(str1 != null && str2 != null)  {
			return str1.equals(str2);
		} else {
			return false;
		}
	}

	/**
	 * The copy gets the same six values; its exclude list is the field default, and it has no
	 * snapshot of its own.
	 */
	public ProxySettings copy() {
		ProxySettings copy = new ProxySettings();
		copy.enabled = this.enabled;
		copy.useSystemProxy = this.useSystemProxy;
		copy.host = this.host;
		copy.port = this.port;
		copy.username = this.username;
		copy.password = this.password;
		return copy;
	}
	
	/**
	 * Builds an http URL from host and port with URIBuilder; any failure is rethrown as
	 * InternalException.
	 */
	public String getProxyUrl() {
		try {
			URIBuilder builder = new URIBuilder();
			builder.setScheme("http");
			builder.setHost(host);
			builder.setPort(port);
			return builder.toString();
		} catch (Exception e) {
			throw new InternalException(e, "Cannot return proxy URL", "");
		}
	}

	/**
	 * Returns copy() rather than calling Object.clone, so the class needs no Cloneable.
	 */
	@Override
	public Object clone() {
		return this.copy();
	}
}
