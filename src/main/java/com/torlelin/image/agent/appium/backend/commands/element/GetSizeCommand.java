/*
 * Returns an element's width and height as integers in a map, read with two separate property
 * queries.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.context.ElementProperty;
import com.google.common.collect.ImmutableMap;

public class GetSizeCommand extends AbstractElementCommand {
    @Override
    protected void doExecute() {
        String id = getFirstParam("id");
        String widthStr = getElementProperty(id, ElementProperty.widthProperty);
        String heightStr = getElementProperty(id, ElementProperty.heightProperty);
        // A non-integer reply, such as an empty string, makes parseInt throw
        // NumberFormatException.
        int width = Integer.parseInt(widthStr);
        int height = Integer.parseInt(heightStr);

        setResult(ImmutableMap.of("width", width, "height", height));
    }
}
