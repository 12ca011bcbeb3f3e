/*
 * Checks an element's tag name by running a nested get-tag-name command through the command
 * factory.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;
import com.torlelin.image.agent.appium.backend.session.SessionState;
import com.google.common.collect.ImmutableBiMap;

public class ElementTagMatcher {

    /**
     * Shortcut for the "option" tag, used by the click handling.
     */
    static boolean isOptionTag(SessionState session, CommandFactory contextType, String elementId) {
        return isTagOf(session, contextType, "option", elementId);
    }

    /**
     * Outside a web context this returns false without running any command; otherwise the
     * comparison ignores case, so "OPTION" matches "option".
     */
    static boolean isTagOf(SessionState session, CommandFactory contextType, String tag, String elementId) {
        if (!session.getContext().isWeb()) {
            return false;
        } else {
            return tag.equalsIgnoreCase(contextType.createCommand(DriverCommand.ELEMENT_GET_TAG_NAME, ImmutableBiMap.of("id", elementId)).execute()
                    .value
                    .toString()
            );
        }
    }
}
