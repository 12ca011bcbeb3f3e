/*
 * Public counters for one scan's outcomes, each starting at zero.
 */
package com.torlelin.image;

public class ScanStats {
	public int matched = 0;
	public int skipped = 0;
	public int failed = 0;
	public int total = 0;
	public int ignored = 0;
}
