/*
 * Scroll state of one Safari tab: scrolled starts false and lastScrollTime null until markScrolled
 * sets both.
 */
package com.torlelin.device.ios;

class SafariTabInfo {
    public SafariTabInfo(SafariTabCache owner, Integer tabNumber) {
        this.owner = owner;
        this.lastScrollTime = null;
        this.tabNumber = null;
        this.scrolled = false;
        this.tabNumber = tabNumber;
    }

    final SafariTabCache owner;

    /**
     * shouldScroll unboxes this only when scrolled is true, so the null start value is never
     * unboxed.
     */
    Long lastScrollTime;
    Integer tabNumber;
    boolean scrolled;
}
