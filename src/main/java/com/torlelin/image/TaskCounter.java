/*
 * Shared count that PointSearchTask decrements under its scanner's lock when it finishes.
 */
package com.torlelin.image;

class TaskCounter {
	public int count = 0;
}
