package com.torlelin.device;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Mutable state for one element action. The fields are public and reused through clear.
 */
class ElementSnapshot implements Cloneable {

	public long elapsedTime;
	public String message;
	public long lastUpdate;

	public Rectangle bounds; // element's bounds
	public long waitTime;
	public Point location;

	public long sequence;
	public PointPair target;
	public SwipeGesture extra;

	public ElementSnapshot() {
		elapsedTime = 0;
		message = null;
		lastUpdate = 0;
		bounds = null;
		waitTime = 0;
		location = null;

		sequence = 0;
		target = null;
		extra = null;

	}

	/**
	 * Object.clone is shallow, so bounds, location, target and extra are shared with the copy.
	 * Returns null if cloning fails.
	 */
	public ElementSnapshot copy() {
		ElementSnapshot snapshot = null;
		try {
			snapshot = (ElementSnapshot) clone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return snapshot;
	}

	/**
	 * Resets every field to the constructor defaults.
	 */
	public void clear() {
		elapsedTime = 0;
		message = null;
		lastUpdate = 0;
		bounds = null;
		waitTime = 0;
		location = null;

		sequence = 0;
		target = null;
		extra = null;
	}

}
