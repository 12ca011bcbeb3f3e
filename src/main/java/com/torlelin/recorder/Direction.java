/*
 * Four screen directions, each pairing a sign (-1 or 1) with whether it lies on the vertical axis.
 */
package com.torlelin.recorder;

public enum Direction {
	Left(-1, Boolean.FALSE), 
	Right(1, Boolean.FALSE), 
	Up(-1, Boolean.TRUE), 
	Down(1, Boolean.TRUE);

	/**
	 * Only a strictly positive direction gives Down or Right; zero and negatives give Up or Left,
	 * so getBydirectionAndAxis(0, true) returns Up.
	 */
	public static Direction getBydirectionAndAxis(int direction, boolean vertical) {
		Direction returnValue = null;
		if (vertical){
			if (direction > 0) {
				returnValue = Down;
			} else {
				returnValue = Up;
			}
		} else {
			if (direction > 0) {
				returnValue = Right;
			} else {
				returnValue = Left;
			}
		}
		return returnValue;
	}
	private final int vertorizedValue;
	private final boolean isVertical;
	Direction(int vOrientation, boolean isVertical) {
		this.isVertical = isVertical;
		this.vertorizedValue = vOrientation;
	}

	public int getVertorizedValue() {
		return vertorizedValue;
	}

	public boolean isVertical() {
		return isVertical;
	}
}
