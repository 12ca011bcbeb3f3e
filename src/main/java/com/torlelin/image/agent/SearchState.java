/*
 * Three-way search outcome: not yet searched, searched but missing, or found.
 */
package com.torlelin.image.agent;

enum SearchState {
	NOT_SEARCHED, NOT_FOUND, FOUND;
}
