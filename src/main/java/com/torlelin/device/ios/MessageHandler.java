/*
 * Declares a callback that takes a numeric message type and text and returns an int.
 */
package com.torlelin.device.ios;

public interface MessageHandler {
	int handle(int messageType, String messageStr);
}
