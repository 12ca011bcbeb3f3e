package com.torlelin.image.agent.bb.uinative;

/**
 * Size of a field as the device reports it in JSON.
 */
public class BBSize {
	public int width;
	public int height;
}
