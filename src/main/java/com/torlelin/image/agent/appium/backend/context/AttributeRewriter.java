/*
 * Renames one XPath attribute by swapping the captured name after "@", e.g. with ("name", "text")
 * "[@name='OK']" becomes "[@text='OK']".
 */
package com.torlelin.image.agent.appium.backend.context;

import java.util.regex.Pattern;

class AttributeRewriter implements Rewriter {
    Pattern pattern = null;
    private final String newName;

    AttributeRewriter(String currentAndroidName, String newName) {
        this.newName = newName;
        // Group 1 captures only the attribute name, so the "@" and the surrounding text stay in
        // place.
        pattern = Pattern.compile(String.format(".*@(%s).*", currentAndroidName));
    }

    @Override
    public String transform(String input) {
        return XPathTranslator.replaceGroups(input, pattern, (s) -> newName);
    }
}
