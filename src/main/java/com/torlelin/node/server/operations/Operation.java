package com.torlelin.node.server.operations;

import com.google.gson.Gson;

import org.apache.log4j.Logger;

/**
 * Base of the exec-node operations: reads the command's JSON into its properties class.
 */
public abstract class Operation implements OperationHandler {
	protected static Logger _log = Logger.getLogger(Operation.class);

	private static final Gson GSON = new Gson();

	protected <T> T parseProperties(String data, Class<T> propertiesClass) {
		return GSON.fromJson(data, propertiesClass);
	}
}
