/*
 * Keeps per-tab scroll state for Safari tabs in a list and decides when a tab should be scrolled
 * again. A tab must be added before markScrolled or shouldScroll affect it; null tab numbers are
 * logged and ignored. A tab asks for a scroll until it is marked scrolled, and again once five
 * minutes have passed since that mark.
 */
package com.torlelin.device.ios;

import com.torlelin.logging.Log4jConfig;

import java.util.ArrayList;
import java.util.Objects;

import org.apache.log4j.Logger;

public class SafariTabCache {
    private static Logger log = Log4jConfig.getLogger(SafariTabCache.class);

    private final ArrayList<SafariTabInfo> tabs = new ArrayList<>();
    /**
     * Milliseconds; 300000 ms is five minutes.
     */
    private final static int TIMEOUT = 300000;// 5 minutes

    public void clearCache() {
        tabs.clear();
    }

    /**
     * Adding a known tab replaces its entry with a fresh one, so its scroll state is reset and it
     * moves to the end of the list.
     */
    public void addTab(Integer tabNumber) {
        if (tabNumber == null) {
            log.debug("Tab number is Null");
            return;
        }
        SafariTabInfo foundTab = findTab(tabNumber);
        if (foundTab != null) {
            tabs.remove(foundTab);
        }
        tabs.add(new SafariTabInfo(this, tabNumber));
        log.debug("Created safari tab info cache, tab number: " + tabNumber);
    }

    public boolean hasTab(Integer tabNumber) {
        // A null number finds nothing, since addTab never stores one.
        return findTab(tabNumber) != null;
    }

    public boolean shouldScroll(Integer tabNumber) {
        if (tabNumber == null) {
            log.debug("Tab number is Null");
            return false;
        }
        boolean result = false;
        SafariTabInfo tab = findTab(tabNumber);
        if (tab != null) {
            // Example: a tab marked scrolled at time T returns false until the clock passes T +
            // 300000, then true; a tab never marked returns true.
            result = !tab.scrolled
                    || tab.lastScrollTime + TIMEOUT < System.currentTimeMillis();
        } else {
            log.debug("Can't find tab number:" + tabNumber + ".");
        }
        if (result) {
            log.debug("Should perform scroll on tab number:" + tabNumber + ".");
        }
        return result;
    }

    public void markScrolled(Integer tabNumber) {
        if (tabNumber == null) {
            log.debug("Tab number is Null");
            return;
        }
        SafariTabInfo tab = findTab(tabNumber);
        if (tab != null) {
            tab.scrolled = true;
            tab.lastScrollTime = System.currentTimeMillis();
        } else {
            log.debug("Can't find tab number:" + tabNumber + ".");
        }
    }

    /**
     * Linear scan; Objects.equals compares Integer values, not identity.
     */
    private SafariTabInfo findTab(Integer tabNumber) {
        for (SafariTabInfo t : tabs) {
            if (Objects.equals(t.tabNumber, tabNumber))
                return t;
        }
        return null;
    }
}
