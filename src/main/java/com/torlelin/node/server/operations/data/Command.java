package com.torlelin.node.server.operations.data;

import java.util.UUID;

/**
 * A message of the exec-node protocol, sent as JSON: "type" names the operation that handles it,
 * "id" comes back in the response, and "mainThread" tells whether the server runs it before it
 * answers (true) or answers at once and runs it in the background (false).
 */
public class Command {
	private final String type;
	private final String id = UUID.randomUUID().toString();
	private boolean mainThread = true;

	protected Command(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setMainThread(boolean mainThread) {
		this.mainThread = mainThread;
	}

	@Override
	public String toString() {
		return type + "#" + id;
	}
}
