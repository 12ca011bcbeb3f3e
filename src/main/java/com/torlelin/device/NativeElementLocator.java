/*
 * Binds a dumped UI node to a live native element so its properties can be read. The constructor
 * turns the node's class into a native query and lists the matching elements. It keeps the query
 * and the zIndex of the first element whose rectangle equals the node's screen bounds. getProperty
 * then asks the same UiScriptLocator for an attribute by that class and index. With no match,
 * construction fails with an ELEMENT_IDENTIFICATION InternalException.
 */
package com.torlelin.device;

import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.uinative.ElementFrame;
import com.torlelin.image.agent.appiphone.uinative.UiScriptLocator;

public class NativeElementLocator {
    private final String className;
    private final int index;
    private final UiScriptLocator driver;
    final AbstractIosDevice owner;

    public NativeElementLocator(AbstractIosDevice owner, UiNode e) {
        this.owner = owner;
        driver = owner.createUiNativeClient();
        String className = owner.toNativeQuery("class", e.getPropertyValue("class"));
        // pick the element of this class whose bounds match the dumped node
        for (ElementFrame el : driver.findElements(className)){
            // Elements with a null rectangle are skipped, and matching needs exact equality of
            // bounds, so a one-pixel difference means no match.
            if (el.rec != null && el.rec.equals(e.getScreenBounds())){
                this.className = className;
                // This zIndex is the index getProperty later passes to getAttribute.
                this.index = el.zIndex;
                return;
            }
        }
        throw new InternalException(null, "Could not find element: " + e, InternalException.ELEMENT_IDENTIFICATION);
    }

    public String getProperty(String name) {
        return driver.getAttribute(this.className, index, name);
    }


}
