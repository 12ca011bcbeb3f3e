/*
 * Returns the value of the element source's root property, as reported by the controller.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;
import com.torlelin.image.agent.appium.cache.CacheEntry;

public class GetPropertyCommand extends AbstractCommand {
    @Override
    protected void doExecute() {
        CacheEntry cacheEntry = findElement(getFirstParam("id"));

        // The property name here comes from the element's source, not from the request, and the
        // "text" entry of the reply is cast to String.
        String propValue = (String) controller.elementGetProperty(
                cacheEntry.getSource().getSeetestName(),
                cacheEntry.getXpathLocator(),
                0,
                cacheEntry.getSource().rootProperty().name
        ).get("text");

        // Non-native values are reported in lower case
        setResult(cacheEntry.getSource().isNative() ? propValue : propValue.toLowerCase());
    }
}
