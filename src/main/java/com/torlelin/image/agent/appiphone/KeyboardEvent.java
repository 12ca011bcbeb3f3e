/*
 * Holds one recorded touch: a timestamp, a screen point and a TouchEvent type. toString writes it
 * as "timestamp,x,y,TYPE", and parse reads that same four-field format back.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.Point;

class KeyboardEvent {

	public Point position = null;
	public TouchEvent type = null;
	public long timestamp;
	
	/**
	 * Both position and type must be set before this is called, since their fields are read
	 * directly.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append( timestamp);
		sb.append(",");
		sb.append(position.x);
		sb.append(",");
		sb.append(position.y);
		sb.append(",");
		sb.append(type.name());
		return sb.toString();
	}
	/**
	 * Returns null rather than throwing when the line does not split into exactly four fields, or
	 * when any field fails to convert, such as a non-numeric coordinate or an unknown TouchEvent
	 * name.
	 */
	public static KeyboardEvent parse(String eventString) {
		String[] fields = eventString.split(",");
		if (fields.length != 4 ) {
			System.out.println("Failed to analyze line: " + eventString);
			return null;
		}
		try {
			KeyboardEvent res = new KeyboardEvent();
			res.timestamp = Long.valueOf(fields[0]);
			res.position = new Point(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
			res.type = TouchEvent.valueOf(fields[3]);
			return res;
		} catch (Exception e) {
			System.err.println("Fial to process line: " + eventString);
			e.printStackTrace();
			return null;
		}
	}

}
