/*
 * Base for element commands that read a single property of a cached element. The id is resolved to
 * a cache entry, and the property is fetched by the entry's source name and xpath locator at index
 * 0.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.context.Attribute;
import com.torlelin.image.agent.appium.backend.context.ElementProperty;
import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;
import com.torlelin.image.agent.appium.cache.CacheEntry;

abstract class AbstractElementCommand extends AbstractCommand {
    /**
     * The caller names the property directly, and the "text" entry of the reply is returned as a
     * String.
     */
    protected String getElementProperty(String id, ElementProperty property) {
        CacheEntry cacheEntry = findElement(id);

        return controller.elementGetProperty(
                cacheEntry.getSource().getSeetestName(),
                cacheEntry.getXpathLocator(),
                0,
                property.name
        ).get("text").toString();
    }

    /**
     * The attribute is first mapped to a property by the element's source, so one attribute can
     * resolve to different property names for different sources.
     */
    protected String getElementPropertyKind(String id, Attribute attr) {
        CacheEntry cacheEntry = findElement(id);
        ElementProperty property = cacheEntry.getSource().toProperty(attr);

        return controller.elementGetProperty(
                cacheEntry.getSource().getSeetestName(),
                cacheEntry.getXpathLocator(),
                0,
                property.name
        ).get("text").toString();
    }

}
