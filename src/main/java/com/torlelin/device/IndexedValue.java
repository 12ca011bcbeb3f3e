/*
 * Splits a locator like 'row[3]' into value 'row' and index 3; without a trailing bracketed
 * number, value stays null, index -1 and hasIndex false.
 */
package com.torlelin.device;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IndexedValue {
	public String value = null;
	public int index = -1;
	public boolean hasIndex = false;
	private static Pattern pattern = Pattern.compile("(.*)\\[(\\d+)\\]");

	public IndexedValue(String locator) {
		Matcher m = pattern.matcher(locator);
		if (m.matches()) {
			value = m.group(1);
			// The greedy first group makes 'a[1][2]' give 'a[1]' and 2; digits beyond int range
			// throw NumberFormatException.
			index = Integer.parseInt(m.group(2));
			hasIndex = true;
		}
	}
}
