/*
 * Mutable pair holding a running match count and a score, both starting at zero.
 */
package com.torlelin.image.matcher;

class MatchStats {
	public int count = 0;
	public double score = 0;
}
