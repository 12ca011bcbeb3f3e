/*
 * Reads the parent id, strategy and value and returns every matching descendant as a list, which
 * is empty when nothing matches.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

public class FindChildElements extends FindElementBase {
    @Override
    protected void doExecute() {
        String parentId = getFirstParam("id");
        String using = getFirstParam("using");
        String value = getFirstParam( "value");

        setResult(findChildElements(session.getContext(), parentId, using, value));
    }

}
