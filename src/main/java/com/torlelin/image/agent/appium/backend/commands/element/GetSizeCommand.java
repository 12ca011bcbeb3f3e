package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.context.Property2;
import com.google.common.collect.ImmutableMap;

/**
 * Width and height are parsed as ints, so any non-integer text fails.
 */
public class GetSizeCommand extends AbstractElementCommand {
    @Override
    protected void doExecute() {
        String id = getFirstParam("id");
        String widthStr = getElementProperty(id, Property2.widthProperty);
        String heightStr = getElementProperty(id, Property2.heightProperty);
        int width = Integer.parseInt(widthStr);
        int height = Integer.parseInt(heightStr);

        setResult(ImmutableMap.of("width", width, "height", height));
    }
}
