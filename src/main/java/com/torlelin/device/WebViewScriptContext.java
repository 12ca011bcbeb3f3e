/*
 * Script context tied to one web view. The constructor resolves a WebElement from a dump node, an
 * index and a source, and runJavaScript then sends scripts to it through the owning device.
 * Entries put in scriptContext persist for this object's lifetime, and the same map is always
 * returned.
 */
package com.torlelin.device;

import com.torlelin.device.dump.UiNode;
import com.torlelin.javascript.JavaScriptUtils;

import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.Map;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

class WebViewScriptContext implements JavaScriptUtils {
    final UiNode dumpNode;
    final int index;
    final Object source;
    String deviceName;
    final AbstractDevice owner;
    WebElement webElement;
    Map<String, String> scriptContext;

    WebViewScriptContext(AbstractDevice owner, UiNode dumpNode, int index, Object source) {
        this.owner = owner;
        this.dumpNode = dumpNode;
        this.index = index;
        this.source = source;
        // owner must be assigned first, since both the device name and the web view lookup go
        // through it; the name is captured once.
        deviceName = this.owner.getFullName();
        webElement = findWebView();
        scriptContext = new LinkedHashMap<String,String>();
    }

    @Override
    public String runJavaScript(String script, long timeoutMilli) {
        // The iOS test goes through a DeviceManager lookup by deviceName, while the call itself is
        // made on owner.
        if (getDevice() instanceof IosDevice) {
            return ((IosDevice)owner).getElementValue(dumpNode, webElement, index, script, timeoutMilli);
        } else {
            return owner.runJavaScriptOnWebView(webElement, index, script, timeoutMilli); // NOSONAR
        }
    }

    private WebElement findWebView() {
        // A String source is looked up in the dump, a WebElement is used as is, and anything else,
        // null included, falls back to the default web view.
        if (source instanceof String) {
            return owner.getWebViewFromDump((String)source, index, "", dumpNode);
        } else {
            if (source instanceof WebElement) {
                return (WebElement)source;
            } else {
                AbstractDevice._log.warn("Running javascript on default web view.");
                return owner.getWebView("", index, "");
            }
        }
    }

    @Override
    public Rectangle getLocationOnDevice() {
        Point point = webElement.getLocation();
        Dimension dim = webElement.getSize();
        return new Rectangle(point.x, point.y, dim.width, dim.height);
    }

    @Override
    public Device getDevice() {
        return DeviceManager.getInstance().findDeviceBySerial(deviceName);
    }

    @Override
    public Map<String, String> getScriptContext() {
       return scriptContext;
    }
}
