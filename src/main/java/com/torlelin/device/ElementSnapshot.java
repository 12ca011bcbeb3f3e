package com.torlelin.device;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Mutable state for one element action. The fields are public and reused through clear.
 */
class ElementSnapshot implements Cloneable {

	public long elapsedTime; // time of the message
	public String message;
	public long pointTime;

	public Rectangle rect; // element's bounds
	public long rectTime;
	public Point point; // last click

	public long gestureTime;
	public PointPair swipe;
	public SwipeGesture pinch;

	public Point touchPoint;
	public long touchTime;

	public ElementSnapshot() {
		elapsedTime = 0;
		message = null;
		pointTime = 0;
		rect = null;
		rectTime = 0;
		point = null;

		gestureTime = 0;
		swipe = null;
		pinch = null;

		touchPoint = null;
		touchTime = 0;

	}

	/**
	 * Object.clone is shallow, so rect, point, swipe, pinch and touchPoint are shared with the copy.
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
		pointTime = 0;
		rect = null;
		rectTime = 0;
		point = null;

		gestureTime = 0;
		swipe = null;
		pinch = null;

		touchPoint = null;
		touchTime = 0;
	}

}
