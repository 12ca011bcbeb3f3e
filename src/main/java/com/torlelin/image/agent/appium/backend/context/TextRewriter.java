/*
 * Replaces the @text attribute reference with the text() node test, e.g. "[@text='OK']" becomes
 * "[text()='OK']".
 */
package com.torlelin.image.agent.appium.backend.context;

import java.util.regex.Pattern;

class TextRewriter  implements Rewriter {

    private final Pattern textPattern = Pattern.compile(".*(@text).*");

    @Override
    public String transform(String input) {
        return XPathTranslator.replaceGroups(input, textPattern, (s) -> "text()");
    }
}
