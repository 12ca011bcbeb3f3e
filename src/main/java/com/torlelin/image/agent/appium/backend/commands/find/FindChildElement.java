/*
 * Reads the parent element id, locator strategy and value from the request and returns the first
 * matching descendant as the result.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

public class FindChildElement extends FindElementBase {
    @Override
    protected void doExecute() {
        String parentId = getFirstParam("id");
        String using = getFirstParam("using");
        String value = getFirstParam("value");

        setResult(findChildElement(session.getContext(), parentId, using, value));
    }
}
