package com.torlelin.image.agent;

import java.awt.Point;

import com.torlelin.image.DeviceControl;

/**
 * Remembers the last point where a temporary sight was drawn.
 */
class SightMarker {
	private Point point;
	final CommandStatus status;
	
	SightMarker(CommandStatus status) {
		this.status = status;
		point = null;		
	}
	
	final void displaySight(int x, int y, DeviceControl devCon) {
		// The point is stored before drawing, so it is kept even if drawing fails.
		point = new Point(x, y);
		//add temporary sight
		devCon.displayTmpSight(point, 12, 10);
	}
	
	/**
	 * @return the point at which the sight was displayed
	 */
	public Point getPoint() {
		return point;
	}

}
