/*
 * Reads a named attribute of an element and sets it as the command result.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.context.Attribute;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class GetAttributeCommand extends AbstractElementCommand {
    @Override
    protected void doExecute() {
        Attribute attribute = Attribute.of(getFirstParam("name"));

        try {
            String rawValue = getElementPropertyKind(getFirstParam("id"), attribute);
            String value;

            // Only the exact string "false" stays false for the multiple attribute; any other
            // value, such as "" or "1", becomes "true".
            if (Attribute.MULTIPLE.equals(attribute)) {
                value = ("false".equals(rawValue)) ? "false" : "true";
            } else {
                value = rawValue;
            }

            setResult(value);
        } catch (STAppiumException exc) {
            throw exc;
        } catch (Exception exc) {
            throw STAppiumException.newNoAttributeElementException(getFirstParam("name"));
        }
    }
}
