package com.torlelin.data;

/**
 * An entry that carries the index it was registered under.
 */
public interface Indexed {
	int getIndex();
}
