/*
 * Starts a group of search threads together and waits for them, stopping when a find is reported
 * in a shared SearchOutcome or when all threads end. startAll must come before waitForResult,
 * because startAll records the ImageSearcher that waitForResult cancels on exit. joinAll instead
 * waits only for the threads to end.
 */
package com.torlelin.image;

import java.util.ArrayList;

import com.torlelin.logging.Log4jConfig;

public class SearchRunner {

	private ArrayList<SearchThread> threads = new ArrayList<SearchThread>();
	private ImageSearcher imageSearcher = null;
	public SearchRunner() {

	}

	public void addThread(SearchThread thread) {
		threads.add(thread);
	}

	public void startAll() {
		for (SearchThread thread : threads) {
			// When several threads are ImageSearchers, only the last one started is kept for
			// cancelling.
			if (thread instanceof ImageSearcher)
			{
				imageSearcher = (ImageSearcher) thread;
			}
			thread.start();
		}
	}
	
	public boolean hasThreads() {
		return threads.size() > 0;
	}

	/**
	 * Returns when a search finds the element, every thread has ended, or the timeout passes,
	 * checking every 100 ms; a timeout of 0 or less waits with no limit. The image searcher is
	 * always cancelled on exit.
	 */
	public void waitForResult(long timeout, SearchOutcome outcome) {
		long ts1 = System.currentTimeMillis();
		try {
			do {
				if (timeout > 0) {
					// The check is strict and sits before the 100 ms sleep, so a 5000 ms timeout
					// can end up to about 5100 ms later.
					if (System.currentTimeMillis() - ts1 > timeout) {
						Log4jConfig.getLogger(SearchRunner.class).warn(
								"NOT Found in join first");
						break;
					}
				}
				// Stays true only when no thread is alive; an empty thread list also leaves it
				// true, so the loop exits on its first pass.
				boolean timeout2 = true;
				for (SearchThread thread : threads) {
					if (!thread.isAlive()) {
						timeout2 = true;
					} else {
						timeout2 = false;
						break;
					}
				}
				// nativeFound is not checked here, so a native find alone ends the wait only once
				// every thread has stopped.
				if (timeout2 || outcome.imageFound || outcome.ocrFound
						|| outcome.webFound) {
					Log4jConfig.getLogger(SearchRunner.class).warn(
							"Found in join first");
					break;
				}
				try {
					// An interrupt is swallowed and the polling simply continues.
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			} while (true);
		}
		finally
		{
			if (imageSearcher!=null)
			{
				imageSearcher.cancel();
			}
		}
	}

	/**
	 * Each pass joins threads in order for up to 1 s each and restarts from the first thread when
	 * one is still alive. The timeout is checked only at the start of a pass, so the wait can
	 * overrun by that pass's joins. Unlike waitForResult, nothing is cancelled here.
	 */
	public void joinAll(long timeout) {
		long ts1 = System.currentTimeMillis();
		boolean timeout2 = false;
		do {

			if (timeout > 0) {
				if (System.currentTimeMillis() - ts1 > timeout) {
					Log4jConfig.getLogger(this.getClass()).debug(
							"Exit on timeout");
					break;
				}
			}
			timeout2 = true;
			for (SearchThread thread : threads) {
				try {
					thread.join(1000);
				} catch (InterruptedException e) {
				}
				if (thread.isAlive()) {
					timeout2 = false;
					break;
				}
			}
			if (timeout2) {
				Log4jConfig.getLogger(this.getClass()).debug("All join");
			}
		} while (!timeout2);

	}

}
