/*
 * Holds the parameters of one device command as optional public fields, mostly strings, with
 * points for coordinates and gestures. Each constructor fills one field set: a query, a query with
 * a value, x and y, one point, or a start and end point. Fields no constructor sets are assigned
 * directly by callers. toString prints only the fields that are set.
 */
package com.torlelin.device.wp;

import java.awt.Point;
import java.lang.reflect.Field;

import org.apache.log4j.Logger;

public class WPCommandArgs {
	
	public String query;
	
	public String itemQuery;
	
	public Point screenCoordinates;
	
	public Point startPoint;
	
	public Point endPoint;
	
	public String flickLength;
	
	public String flickDirection;
	
	public String durationInMilliseconds;
	
	String text;
	
	public String keys;
	
	private static Logger log = Logger.getLogger(WPCommandArgs.class);

	public WPCommandArgs() {
		
	}
	
	public WPCommandArgs(String query) {
		this(query, null);
	}

	/**
	 * Writes the same string to both newValue and value, so either field name carries it.
	 */
	public WPCommandArgs(String query, String newValue) {
		this.query = query;
		this.newValue = newValue;
		this.value = newValue;
	}

	/**
	 * Coordinates are stored as decimal strings; new WPCommandArgs(3, 4) gives x "3" and y "4".
	 */
	public WPCommandArgs(int x, int y) {
		this.x = String.valueOf(x);
		this.y = String.valueOf(y);
	}

	public WPCommandArgs(Point screenCoordinates) {
		this.screenCoordinates = screenCoordinates;
	}

	public WPCommandArgs(Point startPoint, Point endPoint) {
		this.startPoint = startPoint;
		this.endPoint = endPoint;
	}

	public String x;

	public String y;

	public String property;

	public String newValue;
	
	public String value;
	
	public String supportedOrientations;
	
	public String index;
	
	public String script;
	
	public String button;
	
	public String eventName;
	
	public String name;
	
	public String[] arguments;
	
	public String scrollX;
	
	public String scrollY;
	
	public String scrollOffsetX;
	
	public String scrollOffsetY;
	
	public String CookiesClear;
	
	public String CacheClear;
	
	public String samplesCount;
	
	public String samplesFrequency;
	
	public String isVisible;
	
	public String isClick;
	

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		String separator = "{";
		// getFields returns public fields only, so the package-private text field never prints,
		// and the order is whatever reflection returns.
		for (Field field : this.getClass().getFields())
		{
			try {
				Object value = field.get(this);
				if (value!=null) {
					result.append(separator).append(field.getName()).append('=').append(value.toString());					
					separator = ",";
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				log.warn("Could not read class fields", e);
			}
		}
		String resultString = result.toString();
		// With nothing set this returns "", not "{}"; otherwise something like "{x=3,y=4}".
		return resultString.isEmpty() ? "" : resultString + '}';
	}
}
