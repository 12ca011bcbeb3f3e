/*
 * Abstracts control of a browser: running scripts, navigating, and listing and switching tabs by
 * string ids.
 */
package com.torlelin.device.android;

import java.util.List;

public interface BrowserDriver {
    String executeScript(String script, long timeout);

    void navigate(String url);
    void close();
    void get(String url);
    String getActiveTabId();
    List<String> getTabIdList();
    boolean switchToTab(String tabId);
}
