package com.torlelin.image.agent.appium.backend.context;

import java.util.regex.Pattern;

class NodeNameRewriter implements Rewriter {

    private final Pattern nodeNamePattern = Pattern.compile(".*(@nodeName).*");

    @Override
    public String transform(String input) {
        String command = XPathTranslator.replaceGroups(input, nodeNamePattern, (s) -> "translate(local-name(), 'abcdefghijklmnopqrstuvwxyz', 'ABCDEFGHIJKLMNOPQRSTUVWXYZ')");
        String fallback = XPathTranslator.replaceGroups(input, nodeNamePattern, (s) -> "local-name()");
        // Joins an uppercased local-name variant and a plain local-name variant into one XPath
        // union.
        return command + " | " + fallback;
    }
}
