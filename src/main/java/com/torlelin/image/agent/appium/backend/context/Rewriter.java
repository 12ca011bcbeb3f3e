/*
 * Single-method contract: each rewriter maps one XPath string to another.
 */
package com.torlelin.image.agent.appium.backend.context;

interface Rewriter {
    String transform(String str);
}
