/*
 * Returns an element's bounds as a map of integer x, y, width and height, each read with its own
 * property query.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.context.ElementProperty;
import com.google.common.collect.ImmutableMap;

public class GetRectCommand extends AbstractElementCommand {

    @Override
    protected void doExecute() {
        String id = getFirstParam("id");
        String widthStr = getElementProperty(id, ElementProperty.widthProperty);
        String heightStr = getElementProperty(id, ElementProperty.heightProperty);
        String xStr = getElementProperty(id, ElementProperty.xProperty);
        String yStr = getElementProperty(id, ElementProperty.yProperty);
        // Parsing starts only after all four queries, so one non-integer value fails the whole
        // command with NumberFormatException and sets no result.
        int width = Integer.parseInt(widthStr);
        int height = Integer.parseInt(heightStr);
        int x = Integer.parseInt(xStr);
        int y = Integer.parseInt(yStr);

        setResult(ImmutableMap.of("x", x, "y", y, "width", width, "height", height));
    }
}
