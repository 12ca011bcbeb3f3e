/*
 * Runnable that calls get on the deferred when run and passes the result to the consumer, skipping
 * the consumer when the result is null.
 */
package com.torlelin.utils;

import java.util.function.Consumer;

class ConsumeTask implements Runnable {
    final Consumer consumer;
    final AbstractDeferred deferred;

    ConsumeTask(AbstractDeferred deferred, Consumer consumer) {
        this.deferred = deferred;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        Object obj = deferred.get();
        if (obj != null) {
            consumer.accept(obj);
        }
    }
}
