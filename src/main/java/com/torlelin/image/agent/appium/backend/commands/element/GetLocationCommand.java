/*
 * Returns an element's position as a map of integer x and y, read with two separate property
 * queries.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.context.ElementProperty;
import com.google.common.collect.ImmutableMap;

public class GetLocationCommand extends AbstractElementCommand {
    @Override
    protected void doExecute() {
        String id = getFirstParam("id");
        String xStr = getElementProperty(id, ElementProperty.xProperty);
        String yStr = getElementProperty(id, ElementProperty.yProperty);
        // A non-integer reply such as "12.5" makes parseInt throw NumberFormatException, and no
        // result is set.
        int x = Integer.parseInt(xStr);
        int y = Integer.parseInt(yStr);

        setResult(ImmutableMap.of("x", x, "y", y));
    }
}
