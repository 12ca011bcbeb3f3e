/*
 * Wraps controller.skipFirstRunActivity() as a Callable, so an executor can run it and return its
 * Boolean through a Future.
 */
package com.torlelin.device;

import java.util.concurrent.Callable;

class DeviceCheckCallable implements Callable<Boolean> {
    final AbstractAndroidDevice controller;

    DeviceCheckCallable(AbstractAndroidDevice controller) {
        this.controller = controller;
    }

    @Override
    public Boolean call() {
        return controller.skipFirstRunActivity() ;
    }
}
