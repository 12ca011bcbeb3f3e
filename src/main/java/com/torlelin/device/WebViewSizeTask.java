/*
 * Callable that runs the two-argument computeSize of its WebViewElement on an executor thread,
 * treating the owner's device as an IosDevice.
 */
package com.torlelin.device;

import java.util.concurrent.Callable;

import org.openqa.selenium.Dimension;

class WebViewSizeTask implements Callable {
    final WebViewElement owner;

    WebViewSizeTask(WebViewElement owner) {
        this.owner = owner;
    }

    public Dimension computeSize() {
        IosDevice dev = (IosDevice) owner.device;
        return owner.computeSize(dev, owner.webViewElement);
    }

    @Override
    public Object call() {
        return computeSize();
    }

}
