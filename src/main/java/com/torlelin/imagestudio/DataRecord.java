/*
 * Pairs a date with a string-to-string map as one mutable record.
 */
package com.torlelin.imagestudio;

import java.util.Date;
import java.util.HashMap;

class DataRecord {
	public Date date;
	public HashMap<String, String> data;
}
