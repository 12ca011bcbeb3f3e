/*
 * Clicks an element; option tags in a web context take a separate path.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;
import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.google.common.collect.ImmutableBiMap;

public class ClickCommand extends AbstractCommand {
    @Override
    protected void doExecute() {
        CacheEntry cacheEntry = findElement(getFirstParam("id"));
        String sourceId = cacheEntry.getSource().getSeetestName();

        // A web option element is selected rather than clicked. Its text comes from a nested
        // get-text command, and hybridSelect applies that text to the parent, reached by adding
        // "/.." to the xpath.
        if (ElementTagMatcher.isOptionTag(session, contextType, getFirstParam("id"))) {
            String text = contextType.createCommand(DriverCommand.ELEMENT_GET_TEXT, ImmutableBiMap.of("id", getFirstParam("id"))).execute()
                    .value.toString();

            controller.hybridSelect("", 0, "xpath", cacheEntry.getXpath() + "/..", text);
        } else {
            // Any other element gets a single click at index 0 through its source and xpath
            // locator.
            controller.click(sourceId, cacheEntry.getXpathLocator(), 0, 1);
        }
    }
}
