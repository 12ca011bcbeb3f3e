package com.torlelin.image.agent.appiphone.uinative;

import java.util.HashMap;

/**
 * A command for the device's native bridge: named values, posted as one JSON object.
 */
public class MapCommand extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
