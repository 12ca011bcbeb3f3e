package com.torlelin.data;

/**
 * Index values of Indexed entries.
 */
public class Indexer {
	/**
	 * The index of an entry that was not given one yet.
	 */
	public static final int IllegalIndex = -1;
}
