/*
 * Contract for an external tool's server connection: connect and disconnect change the state
 * reported by getConnectionState, and getServerConfig exposes the editable parameters.
 */
package com.torlelin.lcmt.connect;

import com.torlelin.lcmt.connect.ui.LoginController;
import com.torlelin.lcmt.ui.dialogs.LoginRequest;

public interface ToolConnection {
	void connect();
	void disconnect();
	LoginController getSecondaryLoginController(LoginRequest loginRequest);
	ConnectionState getConnectionState();
	void addConnectionListener(ConnectionListener listener);
	void removeConnectionListener(ConnectionListener listener);
	ConnectionParams getServerConfig();
}
