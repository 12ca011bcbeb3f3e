/*
 * Callback contract for a stream: each value, an error, or completion.
 */
package com.torlelin.monitor;

public interface ResultObserver<T> {
    void onNext(final T t);

    void onError(Throwable t);

    void onComplete();
}
