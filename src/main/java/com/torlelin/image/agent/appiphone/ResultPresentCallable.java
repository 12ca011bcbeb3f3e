/*
 * Calls queryInstrumentationVersion on its target device and returns true when the result is
 * non-null, as a Callable that an executor can run.
 */
package com.torlelin.image.agent.appiphone;

import java.util.concurrent.Callable;

class ResultPresentCallable implements Callable<Boolean> {

    final IosDevice target;

    ResultPresentCallable(IosDevice target) {
        this.target = target;
    }

    @Override
    public Boolean call() {
        return target.queryInstrumentationVersion() != null;
    }
}
