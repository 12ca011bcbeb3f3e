/*
 * Callbacks told when a search thread starts running and when it finishes, along with its outcome.
 */
package com.torlelin.image;

public interface SearchListener {
	public void startRunning(SearchThread searchThread);
	public void finished(SearchThread searchThread, SearchOutcome outcome);
}
