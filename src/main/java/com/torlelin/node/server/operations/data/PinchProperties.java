package com.torlelin.node.server.operations.data;

/**
 * A two-finger pinch: where the fingers start and where they end ("PINCH").
 */
public class PinchProperties extends Command {
	private int fromX1;
	private int fromY1;
	private int fromX2;
	private int fromY2;
	private int toX1;
	private int toY2;

	public PinchProperties() {
		super("PINCH");
	}

	public int getFromX1() {
		return fromX1;
	}

	public int getFromY1() {
		return fromY1;
	}

	public int getFromX2() {
		return fromX2;
	}

	public int getFromY2() {
		return fromY2;
	}

	public int getToX1() {
		return toX1;
	}

	public int getToY2() {
		return toY2;
	}
}
