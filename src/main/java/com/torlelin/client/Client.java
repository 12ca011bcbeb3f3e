package com.torlelin.client;

import java.util.HashMap;
import java.util.Map;

/**
 * The client side of an agent as the script commands drive it: a command runs as the public
 * method of the same name and parameter types (looked up by reflection on the client's class), and
 * the result map of the last command stays readable afterwards.
 */
public class Client {
	protected Map<String, Object> lastCommandResultMap = new HashMap<String, Object>();

	public Map<String, Object> getLastCommandResultMap() {
		return lastCommandResultMap;
	}
}
