/*
 * Holds one cloud server connection setting, loaded from StudioConfiguration on construction and
 * written back after each change. A non-empty stored value also sets a proxy override for that
 * host and port when loaded. A second "available" entry is read once at construction, and
 * getAvailableConfiguration builds its result from that value.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.imagestudio.ConnectionInfo;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.proxy.DelegatingProxySelector;

import org.apache.log4j.Logger;

public class CloudServerConfig {

	private Logger _log = Logger.getLogger(CloudServerConfig.class);

	private static final String SERVER_LIST_KEY = "cloudserver.list";
	private static final String AVAILABLE_SERVER_LIST_KEY = "cloudserver.available.list";
	private ConnectionInfo serverConfig = null;
	private String availableServerList = null;

	public CloudServerConfig() {
		init();
	}

	private void init() {
		String currentStr = StudioConfiguration.getInstance().getProperty(SERVER_LIST_KEY);
		availableServerList = StudioConfiguration.getInstance().getProperty(AVAILABLE_SERVER_LIST_KEY);

		if (currentStr != null && !currentStr.isEmpty()) {
			this.serverConfig = new ConnectionInfo(currentStr);
			DelegatingProxySelector.getInstance().setOverride(this.serverConfig.getHost(), this.serverConfig.getPort());
		}
	}

	/**
	 * A null configuration clears only the current entry; the available entry keeps whatever was
	 * last written.
	 */
	private void store() {

		if (this.serverConfig != null) {
			StudioConfiguration.getInstance().setProperty(SERVER_LIST_KEY, this.serverConfig.toString());
			StudioConfiguration.getInstance().setProperty(AVAILABLE_SERVER_LIST_KEY, this.serverConfig.getAddress());
		} else {
			StudioConfiguration.getInstance().setProperty(SERVER_LIST_KEY, "");
		}
	}

	public void setConfiguration(ConnectionInfo serverConfig) {
		this.serverConfig = serverConfig;
		store();
	}
	
	public void removeConfiguration() {
		this.serverConfig = null;
		store();
	}

	public ConnectionInfo getConfiguration() {
		return this.serverConfig == null ? null : this.serverConfig.copy();
	}

	public ConnectionInfo getAvailableConfiguration() {
		// Builds a new ConnectionInfo on each call from the string read at construction; a null or
		// empty string yields null.
		return this.availableServerList != null && !this.availableServerList.isEmpty() ? new ConnectionInfo(this.availableServerList) : null;
	}

}
