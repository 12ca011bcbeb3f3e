package com.torlelin.node.server.operations.data;

/**
 * A drag from one point to another over a duration in milliseconds ("SWIPE").
 */
public class SwipeProperties extends Command {
	private int fromX;
	private int fromY;
	private int toX;
	private int toY;
	private int duration;

	public SwipeProperties() {
		super("SWIPE");
	}

	public int getFromX() {
		return fromX;
	}

	public int getFromY() {
		return fromY;
	}

	public int getToX() {
		return toX;
	}

	public int getToY() {
		return toY;
	}

	public int getDuration() {
		return duration;
	}
}
