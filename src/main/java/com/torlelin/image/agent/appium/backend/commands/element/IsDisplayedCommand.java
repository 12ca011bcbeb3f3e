/*
 * Reports an element as displayed only when it is on screen and not hidden.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.context.ElementProperty;

import org.apache.commons.lang3.StringUtils;

public class IsDisplayedCommand extends AbstractElementCommand {
    @Override
    protected void doExecute() {
        String id = getFirstParam("id");
        String onScreenStr = getElementProperty(id, ElementProperty.onScreenProperty);
        String hiddenStr = getElementProperty(id, ElementProperty.hiddenProperty);
        boolean onScreen = "true".equalsIgnoreCase(onScreenStr);
        // A blank hidden value counts as visible, and so does "false" in any case. For example,
        // onScreen "true" with hidden "" gives true, while hidden "1" gives false.
        boolean visible = StringUtils.isBlank(hiddenStr) || "false".equalsIgnoreCase(hiddenStr);

        setResult(onScreen && visible);
    }
}
