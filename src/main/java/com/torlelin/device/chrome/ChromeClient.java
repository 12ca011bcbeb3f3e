package com.torlelin.device.chrome;

import java.util.List;

/**
 * A connection to the browser on a device through its debugging port: navigation, scripts and
 * tabs.
 */
public interface ChromeClient {

   void navigate(String url);

   String executeJavaScript(String script, long timeoutMillis);

   boolean waitForPageToLoad(long timeoutMillis);

   void close();

   /**
    * True when the current tab still answers within ttl milliseconds.
    */
   boolean isCurrentTabActive(int ttl);

   String getActiveTabId();

   List<String> getTabIdList();

   boolean switchToTab(String tabId);
}
