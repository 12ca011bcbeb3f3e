/*
 * Holds a swipe's start and end points, an enabled flag, and an end mirrored through the start's y
 * with the start's x: start (10,100) and end (30,40) give reflectedEnd (10,160). A null start or
 * end throws NullPointerException in the constructor, and toString shows only the start.
 */
package com.torlelin.device;

import java.awt.Point;

class SwipeGesture {
	private Point            start = null;
	private Point   reflectedEnd   = null;
	private Point            end   = null;
	private boolean        enabled = true;
	
	public SwipeGesture(Point start, Point end, boolean enabled) {
		this.start = start;
		this.end = end;
		this.reflectedEnd = new Point(start.x, (2 * start.y) - end.y);

		this.enabled = enabled;
	}
	
	public Point         getStart() { return this.start;}
	public Point           getEnd() { return this.end;}
	public Point getReflectedEnd() { return this.reflectedEnd;}
	public boolean     isEnabled() { return this.enabled;}
	
	public String toString() { return "[" + this.start.getX() + "," + this.start.getY() +"]";}
}
