/*
 * Clears an element's text by sending it an empty string. On Android the keyboard is then closed
 * when the element's source is not native.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.cache.CacheEntry;

public class ClearTextCommand extends PlatformCommand {

    @Override
    protected void executeAndroid() {
        CacheEntry cacheEntry = clearElementText();

        if (!cacheEntry.getSource().isNative()) controller.closeKeyboard();
    }

    @Override
    protected void executeIOS() {
        clearElementText();
    }

    /**
     * Returns the cache entry so that the Android path can check the element's source after
     * clearing.
     */
    private CacheEntry clearElementText() {
        CacheEntry cacheEntry = findElement(getFirstParam("id"));

        controller.elementSendText(cacheEntry.getSource().getSeetestName(), cacheEntry.getXpathLocator(), 0, "");

        return cacheEntry;
    }
}
