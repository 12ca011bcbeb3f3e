/*
 * Holds a start and end point by reference. toString prints the coordinates as doubles, for
 * example "[1.0,2.0] -> [3.0,4.0]".
 */
package com.torlelin.device;

import java.awt.Point;

class PointPair
{
	private Point start = null;
	private Point end = null;

	public PointPair(Point start, Point end)
	{
		this.start = start;
		this.end = end;
	}

	public Point getStart()
	{
		return start;
	}

	public Point getEnd()
	{
		return end;
	}
	
	@Override
	public String toString()
	{
		return "[" + start.getX() + "," + start.getY() + "] -> [" + end.getX() + "," + end.getY() + "]";
	}
}
