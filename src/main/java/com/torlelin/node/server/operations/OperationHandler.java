/*
 * Contract for one request type: a type name, and an operation that takes the request data string
 * and returns a reply string.
 */
package com.torlelin.node.server.operations;

public interface OperationHandler {
	String getType();

	String operate(String data);
}
