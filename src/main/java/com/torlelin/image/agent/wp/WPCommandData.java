package com.torlelin.image.agent.wp;

import com.torlelin.device.wp.WPCommandArgs;

import java.awt.Point;

/**
 * Arguments of one command to the agent on a Windows Phone, sent as the JSON body of the request;
 * the fields are those of WPCommandArgs plus the key of a parameter to set.
 */
public class WPCommandData extends WPCommandArgs {

	public String key;

	public WPCommandData() {
	}

	public WPCommandData(String query) {
		super(query);
	}

	public WPCommandData(String query, String newValue) {
		super(query, newValue);
	}

	public WPCommandData(int x, int y) {
		super(x, y);
	}

	public WPCommandData(Point screenCoordinates) {
		super(screenCoordinates);
	}

	public WPCommandData(Point startPoint, Point endPoint) {
		super(startPoint, endPoint);
	}
}
