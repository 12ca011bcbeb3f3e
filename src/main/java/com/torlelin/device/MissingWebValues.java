/*
 * Matches the numbered stubs found in a dump's first chunk with the values that fetcher threads
 * deliver, and reports progress. addStub and setStubValue may come in either order. If the holder
 * is registered first, setStubValue fills it; if the value comes first, it is kept in a new holder
 * and addStub copies it into the destination. Either way, the second call counts the stub as
 * ready. A pending-fetcher counter and a WaitHandle let waitUntilEverythingReady return once
 * fetchers finish or progress stalls.
 */
package com.torlelin.device;

import com.torlelin.utils.ProgressListener;
import com.torlelin.utils.StringHolder;
import com.torlelin.utils.WaitHandle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class MissingWebValues {
	/**
	 * Progress runs on a fixed 0..1073741824 scale, which updateProgress divides by the number of
	 * known ids.
	 */
	private static final int MaxProgressBound = 1024*1024*1024;
	private Map<Integer, StringHolder> stubs = new HashMap<Integer, StringHolder>();
	private ProgressListener progress;
	/**
	 * nWereNotStubs holds the smallest id seen (-1 before any) and nMaxKnowId the largest id seen
	 * minus one; both feed the progress ratio.
	 */
	private int nStubsReady = 0, nWereNotStubs = -1, nMaxKnowId = 0;
	private AtomicInteger nThreadsUnready = new AtomicInteger(0);
	private WaitHandle wait = new WaitHandle();
	private boolean progressUpdateable = true;

	MissingWebValues(ProgressListener progressListener) {
		progress = progressListener;
		if (progressListener != null)
			progressListener.setMinMaxBounds(0, MaxProgressBound);
	}

	void incFetchingThreads() {
		nThreadsUnready.incrementAndGet();
	}

	void decFetchingThreads() {
		if (nThreadsUnready.decrementAndGet() <= 0)
			wait.resumeQuietly();
	}

	/**
	 * Keeps waiting while each window of quietTimeMs brings new ready stubs. It returns when no
	 * fetcher is pending or when a window passes with none; the latter is logged as an error if
	 * fetchers remain.
	 */
	void waitUntilEverythingReady(long quietTimeMs) {
		try {
			for (;;) {
				int prevCount = getCurrentlyReadyStubsNumber();
				wait.await(quietTimeMs);
				if (nThreadsUnready.get() <= 0 || getCurrentlyReadyStubsNumber() <= prevCount) {
					if (nThreadsUnready.get() > 0)
						HybridWebElement.log.error("No chunk has been retrieved for the latest " + quietTimeMs + "ms.");
					return;
				}
			}
		} catch (InterruptedException e) {
			HybridWebElement.log.error("Interrupt exception occurred: ", e);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * If the value for this id already arrived, it is copied into the destination at once and
	 * counted as ready; otherwise the destination is stored to be filled later.
	 */
	synchronized void addStub(int dataId, StringHolder destString) {
		if (stubs.containsKey(dataId)) {
			destString.set(stubs.get(dataId).toString());
			incUnrolledReady();
		} else {
			stubs.put(dataId, destString);
		}
		introduceId(dataId);
	}

	/**
	 * A known id counts as ready and its stored holder receives the value. An unknown id gets a
	 * new holder, which a later addStub copies from.
	 */
	synchronized void setStubValue(int dataId, String aValue) {
		if (stubs.containsKey(dataId))
			incUnrolledReady();
		else
			stubs.put(dataId, new StringHolder());
		stubs.get(dataId).set(aValue);
	}

	/**
	 * The id text is parsed as a double and truncated, so "7.0" removes stub 7.
	 */
	public synchronized void removeStub(String dataId) {
		if (stubs.containsKey((int)Double.parseDouble(dataId)))
			stubs.remove((int)Double.parseDouble(dataId));
	}

	synchronized void setProgressUpdatePaused(boolean yes) {
		// The assignment inside the condition records the new state; resuming triggers an
		// immediate update.
		if (progressUpdateable = !yes)
			updateProgress();
	}

	private void introduceId(int id) {
		boolean progressWasUpdated = false;
		if (id < nWereNotStubs || nWereNotStubs < 0) {
			nWereNotStubs = id;
			progressWasUpdated = true;
		}
		if (id - 1 > nMaxKnowId) {
			nMaxKnowId = id - 1;
			progressWasUpdated = true;
		}
		if (progressWasUpdated)
			updateProgress();
	}

	private void incUnrolledReady() {
		++nStubsReady;
		updateProgress();
	}

	private synchronized int getCurrentlyReadyStubsNumber() {
		return nStubsReady;
	}

	private void updateProgress() {
		if (progress != null && progressUpdateable && nMaxKnowId > 0) {
			// Example: nMaxKnowId 9, nWereNotStubs 1 and 4 ready give 5; the rate 1073741824 / 9 =
			// 119304647 makes the stat 596523235. No update is made when the ready count exceeds
			// nMaxKnowId.
			int readyStubsInclID0 = nStubsReady + Math.max(nWereNotStubs, 0);
			if (nMaxKnowId >= readyStubsInclID0) {
				int rate = MaxProgressBound / nMaxKnowId;
				progress.setProgressStat(readyStubsInclID0 * rate);
			}
		}
	}
}
