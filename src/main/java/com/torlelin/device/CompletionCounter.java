package com.torlelin.device;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Forwards complete() to the wrapped callback once, when the latch reaches zero; later calls are
 * not forwarded again.
 */
class CompletionCounter implements CompletionCallback {
	private final CountDownLatch await;
	private final CompletionCallback completion;
	private final AtomicBoolean forwarded = new AtomicBoolean(false);

	public CompletionCounter(CountDownLatch await, CompletionCallback completion) {
		this.await = await;
		this.completion = completion;
	}

	@Override
	public void complete() {
		await.countDown();
		if (await.getCount() == 0 && forwarded.compareAndSet(false, true)) {
			completion.complete();
		}
	}
}
