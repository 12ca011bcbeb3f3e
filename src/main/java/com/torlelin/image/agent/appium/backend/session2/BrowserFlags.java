/*
 * Carries two browser checks, Chrome family and Safari, as CapabilityReader.getBrowserFlags
 * computes them from the browser name.
 */
package com.torlelin.image.agent.appium.backend.session2;

public class BrowserFlags {
    public final boolean isChromeBrowser;
    public final boolean isSafariBrowser;

    public BrowserFlags(final boolean isChromeBrowser, final boolean isSafariBrowser) {
        this.isChromeBrowser = isChromeBrowser;
        this.isSafariBrowser = isSafariBrowser;
    }
}
