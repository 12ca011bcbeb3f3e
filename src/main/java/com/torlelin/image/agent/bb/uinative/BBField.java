package com.torlelin.image.agent.bb.uinative;

import java.awt.Point;

/**
 * One UI field of the device screen as the device reports it in JSON (the field names match the
 * JSON keys), with the fields it contains in SubElements.
 */
public class BBField {
	public BBOrigin origin;
	public BBSize size;
	public String clazz;
	public String text;
	public String label;
	public String[] options;
	public boolean isChecked;
	public BBField[] SubElements;

	/** Scroll offset of the screen around this field, set by poplateScroll. */
	private transient int scrollX;
	private transient int scrollY;

	/**
	 * Records the scroll offset for this field and every field it contains.
	 */
	public void poplateScroll(int x, int y) {
		scrollX = x;
		scrollY = y;
		if (SubElements != null) {
			for (BBField sub : SubElements) {
				sub.poplateScroll(x, y);
			}
		}
	}

	/**
	 * The field's origin on the screen: its reported origin less the scroll offset.
	 */
	public Point getScreenOrigin() {
		return new Point(origin.x - scrollX, origin.y - scrollY);
	}
}
