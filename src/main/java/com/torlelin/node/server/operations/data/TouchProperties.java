package com.torlelin.node.server.operations.data;

/**
 * One touch event ("TOUCH"): DOWN, UP, MOVE or CLICK at a point.
 */
public class TouchProperties extends Command {
	private String touchType;
	private int x;
	private int y;
	private boolean sync;

	public TouchProperties() {
		super("TOUCH");
	}

	public String getTouchType() {
		return touchType;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public boolean isSync() {
		return sync;
	}
}
