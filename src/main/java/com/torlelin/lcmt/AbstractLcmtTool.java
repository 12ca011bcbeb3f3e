package com.torlelin.lcmt;

import com.torlelin.lcmt.connect.ConnectionListener;
import com.torlelin.lcmt.connect.ConnectionParams;
import com.torlelin.lcmt.connect.ConnectionState;
import com.torlelin.lcmt.connect.ToolConnection;

import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * An abstract base class for 3rd party management tools
 * <p> Provides its inheritors with information and functionality required for connection to 3rd party server.
 */
public abstract class AbstractLcmtTool implements ToolConnection {
	/**
	 * The server configuration data, holds values defining connection session to 3rd party server.
	 * <p> Used by {@link #connect()}.
	 */
	private final ConnectionParams serverConfiguration = new ConnectionParams();
	/**
	 * Holds a collection of {@link ConnectionListener} objects that will be notified about connection state changes
	 */
	private final Set<ConnectionListener> listeners = new HashSet<ConnectionListener>();

	private static final Logger log = Logger.getLogger(AbstractLcmtTool.class);

	/**
	 * Return type of 3rd party tool implemented.
	 * 
	 * @return type of 3rd party tool implemented
	 */
	public abstract ToolType getToolType();
	
	/**
	 * Return name of 3rd party tool implemented.
	 * 
	 * @return name of 3rd party tool implemented
	 */
	public abstract String getToolName();

	/**
	 * Return name of 3rd party tool vendor.
	 * 
	 * @return name of 3rd party tool vendor
	 */
	public abstract String getVendorName();

	/**
	 * Creates new connection ( underlying session ) to 3rd party server. Called by {@link #connect()} function.
	 * 
	 * @param serverConfig the {@link ConnectionParams} instance holding connection configuration data.
	 */
	public abstract void doConnect(ConnectionParams serverConfig);

	/**
	 * Disconnect from server, Called by {@link #disconnect()} function.
	 * <p> Should not take care of updating connection listeners, since this is done once {@link #disconnect()} is done
	 * executing the part that specific for tool implementation.
	 */
	public abstract void doDisconnect();

	/**
	 * Create or update an entity in the 3rd party tool using the supplied attributes.
	 * 
	 * @param attributes the collection containing entity attributes.
	 * @param xmlTemplate template content for the entity.
	 * @return key/id of created or updated entity in 3rd party implemented server 
	 */
	public abstract String updateOrCreateEntity(Map<String, String> attributes, String xmlTemplate);
	
	/**
	 * Provides helper link text for implemented connect tool.
	 * 
	 * @return helper link text
	 */
	public abstract String getHelpLinkText();
	
	/**
	 * Provides helper link url for implemented connect tool.
	 * 
	 * @return helper link url
	 */
	public abstract String getHelpLinkURL();
	
	/**
	 * 
	 * @return the connection parameters container instance. Values in the
	 * container should be taken as the connection initialization data
	 * when connecting to server, for example on the {@link #connect()} call.
	 */
	@Override
	public ConnectionParams getServerConfig()
	{
		// The same instance is returned every time, so changes made by callers are what connect()
		// uses.
		return serverConfiguration;
	}
	
	/**
	 * Connects to server using settings stored in {@link #serverConfiguration}.
	 * The call will result with notification to {@link ConnectionListener} instances 
	 * already assigned to this instance.
	 */
	@Override
	public void connect()
	{
		// notify observers on connection state start
		for(ConnectionListener connectionListener : listeners)
		{
			// Listeners are told about CONNECTING before doConnect runs, so they see the attempt
			// even if it fails.
			connectionListener.connectionStateChanged(
					ConnectionState.CONNECTING,
					"Connecting to "+serverConfiguration.getUrl());
		}

		try {
			doConnect(serverConfiguration);
			// notify observers on connection state completed connect
			for(ConnectionListener connectionListener : listeners)
			{
				connectionListener.connectionStateChanged(
						ConnectionState.CONNECTED,
						"Connected to "+serverConfiguration.getUrl()+" as "+serverConfiguration.getUserName());
			}
		} catch (Exception e) {
			// notify observers on failed connection
			for(ConnectionListener connectionListener : listeners)
			{
				// Listeners go back to IDLE with the error text, and the original exception is
				// then rethrown to the caller.
				connectionListener.connectionStateChanged(ConnectionState.IDLE, "Failed to connect to server."+e.getMessage());
			}
			throw e;
		}
	}

	/**
	 * Disconnect from server.
	 * <p> The call will result with notification to {@link ConnectionListener} instances 
	 * already assigned to this instance.
	 */
	@Override
	public void disconnect()
	{
		// Listeners are notified only after doDisconnect returns. If it throws, listeners are not
		// told.
		doDisconnect();
		// notify observers
		for(ConnectionListener connectionListener : listeners)
		{
			connectionListener.connectionStateChanged(ConnectionState.IDLE, "Disconnected");
		}
	}

	@Override
	public void addConnectionListener(ConnectionListener connectionListener)
	{
		// Listeners are kept in a set, so adding the same listener twice notifies it once, in no
		// fixed order.
		listeners.add(connectionListener);
	}
	
	@Override
	public void removeConnectionListener(ConnectionListener connectionListener)
	{
		listeners.remove(connectionListener);
	}
	
	public String getResource(String key) {
		try {
			// Looks up the key under this tool's class, its current URL and its user name. Any
			// failure, including a malformed URL, is logged and returns null.
			return (String) ToolRegistry.getConnectionResource(getClass(), new URL(getServerConfig().getUrl()), getServerConfig().getUserName(), key);
		} catch (Exception e) {
			log.warn("Cannot get resource: "+key, e);
			return null;
		}
		
	}
	
	public void putResource(String key, String value) {
		try {
			// Failures, including the reserved password key being refused, are logged and not
			// rethrown.
			ToolRegistry.storeConnectionResource(getClass(), new URL(getServerConfig().getUrl()), getServerConfig().getUserName(), key, value);
		} catch (Exception e) {
			log.warn("Cannot store resource: "+key, e);
		}
	}
}
