/*
 * Returns true only when the element's enabled property reads "true", ignoring case; any other
 * value, blank included, gives false.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.context.ElementProperty;

public class IsEnabledCommand extends AbstractElementCommand {

    @Override
    protected void doExecute() {
        String str = getElementProperty(getFirstParam("id"), ElementProperty.enabledProperty);

        setResult("true".equalsIgnoreCase(str));
    }
}
