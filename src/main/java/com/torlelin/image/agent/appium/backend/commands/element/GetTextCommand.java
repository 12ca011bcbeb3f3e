/*
 * Returns an element's text through the controller, with an empty string as the fallback.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;
import com.torlelin.image.agent.appium.cache.CacheEntry;

import org.apache.commons.lang3.StringUtils;

public class GetTextCommand extends AbstractCommand {
    @Override
    protected void doExecute() {
        String value = StringUtils.EMPTY;

        try {
            CacheEntry cacheEntry = findElement(getFirstParam("id"));
            String sourceId = cacheEntry.getSource().getSeetestName();

            value = controller.elementGetText(sourceId, cacheEntry.getXpathLocator(), 0).get("text").toString();

            setResult(value == null ? StringUtils.EMPTY : value);
        } catch (Exception e) {
            // Any failure, such as an unknown id or a reply with no "text" entry, yields an empty
            // string instead of an error.
            setResult(StringUtils.EMPTY);
        }
    }
}
