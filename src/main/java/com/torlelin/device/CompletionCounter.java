package com.torlelin.device;

import java.util.concurrent.CountDownLatch;

/**
 * Forwards complete() to the wrapped callback once, when the latch reaches zero; later calls are
 * not forwarded again because the count stays at zero.
 */
class CompletionCounter implements CompletionCallback {
	private final CountDownLatch await;
	private final CompletionCallback completion;

	public CompletionCounter(CountDownLatch await, CompletionCallback completion) {
		this.await = await;
		this.completion = completion;
	}

	@Override
	public void complete() {
		await.countDown();
		if (await.getCount() == 0) {
			completion.complete();
		}
	}
}
