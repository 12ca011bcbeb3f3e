/*
 * Handles a key request: it reads the key properties from JSON with Gson, resets the target device
 * and sends the key name through sendKeys, returning null.
 */
package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.node.server.operations.data.KeyEventProperties;
import com.google.gson.Gson;

/**
 * Implements the handler interface directly rather than extending Operation, so it parses with its
 * own Gson instance.
 */
public class KeyOperation implements OperationHandler {

	@Override
	public String getType() {
		return "KEY";
	}

	@Override
	public String operate(String data) {
		KeyEventProperties properties = new Gson().fromJson(data, KeyEventProperties.class);
		Device device = OperationManager.findDevice();
		device.resetState();

		if (properties.isSpecial()) {
			device.sendKeys(properties.getKeyName(), null, -1, false, 0, 0);
		} else {
			device.sendKeys(properties.getKeyName(), null, -1, false, 0, 0);
		}

		return null;

		
	}
	
}
