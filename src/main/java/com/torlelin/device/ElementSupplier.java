/*
 * Defers a web view lookup on an iOS device. call() runs findWebView with the stored locator,
 * index and class name and no UiNode, and returns the WebElement as an Object to fit
 * ObjectCallable.
 */
package com.torlelin.device;

import com.torlelin.device.dump.UiNode;
import com.torlelin.k.util.ObjectCallable;

import org.openqa.selenium.WebElement;

class ElementSupplier implements ObjectCallable {
    final String locator;
    final int index;
    final String className;
    final AbstractIosDevice device;

    ElementSupplier(AbstractIosDevice abstractIosDevice, String locator, int index, String className) {
        this.device = abstractIosDevice;
        this.locator = locator;
        this.index = index;
        this.className = className;
    }

    public WebElement findElement(){
        // The null is cast to UiNode so the call binds to the findWebView overload whose fourth
        // parameter is a UiNode.
        return device.findWebView(locator, index, className, (UiNode) null);
    }

    @Override
    public Object call() {
        return findElement();
    }
}
