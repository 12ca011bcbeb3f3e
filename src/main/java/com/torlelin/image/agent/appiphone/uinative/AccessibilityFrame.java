package com.torlelin.image.agent.appiphone.uinative;

/**
 * Gson model of an element's frame as the device agent sends it: an origin and a size in points.
 */
public class AccessibilityFrame {
	public Origin origin;
	public Size size;

	public Origin getOrigin() {
		return origin;
	}

	public Size getSize() {
		return size;
	}

	public static class Origin {
		public double x;
		public double y;

		@Override
		public String toString() {
			return "{" + x + ", " + y + "}";
		}
	}

	public static class Size {
		public double width;
		public double height;

		@Override
		public String toString() {
			return "{" + width + ", " + height + "}";
		}
	}
}
