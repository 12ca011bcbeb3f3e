package com.torlelin.image.agent.bb.uinative;

/**
 * Top-left corner of a field as the device reports it in JSON.
 */
public class BBOrigin {
	public int x;
	public int y;
}
