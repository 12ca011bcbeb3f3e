/*
 * Clears Safari data through Settings on iOS 7 and 8, matching elements by accessibility label.
 * doClear finds the Safari row, tapping a button until it appears, and drags until the row is no
 * longer clickable, choosing the direction from the row's position. It then taps Safari, drags
 * five times, and taps either the combined history-and-data option or the separate history and
 * cookies options with their confirmations, as the constructor flags choose.
 */
package com.torlelin.device.ios.safaricache;

import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.utils.ThreadUtils;

public class LegacySafariCacheClearer extends SafariCacheClearer {

    /**
     * create sets clearHistoryAndData to true on 8.0 and later; when it is true the two separate
     * flags are ignored.
     */
    private final boolean clearCookies;
    private final boolean clearHistory;
    private final boolean clearHistoryAndData;

    LegacySafariCacheClearer(AbstractIosDevice device, boolean legacyLayout, boolean landscape, boolean clearCookies,
            boolean clearHistory, boolean clearHistoryAndData) {
        super(device, legacyLayout, landscape);
        this.clearCookies = clearCookies;
        this.clearHistory = clearHistory;
        this.clearHistoryAndData = clearHistoryAndData;
    }

    @Override
    protected void launchSettings() {
        device.launchAppIfNotRunning(PREFERENCES_BUNDLE_ID, "Settings");
    }

    @Override
    protected boolean doClear() {
        boolean cleared = false;
        String safariXpath = "//*[@accessibilityLabel='Safari' and @class='UIAStaticText']";
        // The Safari XPath is passed as a known-XPath hint for this dump.
        UiNode rootNode = dumpAt(CodeLoc.CL0001, safariXpath);
        UiNode[] nodesFound = ElementFinder.getInstance().evaluateXPath(safariXpath, rootNode, false, true);

        // Taps a button, presumably back, until Safari shows in the dump, giving up after ten
        // attempts if Safari never appears.
        int attempts = 0;
        // attempts++ < 10 tests the values 0 through 9, so there are at most ten button taps, each
        // followed by a re-dump without the hint.
        while ((nodesFound == null || nodesFound.length == 0) && attempts++ < 10) {
            clickElement("xpath=//*[@class='UIAButton']", CodeLoc.CL0092);
            rootNode = dumpAt(CodeLoc.CL0136);
            nodesFound = ElementFinder.getInstance().evaluateXPath(safariXpath, rootNode, false, true);
        }

        // If Safari never appears, nothing more is clicked and the method returns false.
        if (nodesFound != null && (nodesFound.length > 0)) {

            // See if we should drag up or down in order to reach Safari
            // Start with drag down
            int dragDirection = 0; // [up: 1, down: 0]
            // A negative center Y chooses the 300-to-600 drag pattern; zero or positive keeps the
            // 600-to-300 pattern.
            if ((int) nodesFound[0].getVisibleBounds().getCenterY() < 0) {
                dragDirection = 1;
            }

            boolean drag = false;
            // The loop has no upper bound: it keeps dragging in the chosen direction and
            // re-dumping while the first match is clickable.
            while (nodesFound[0].isClickable()) {
                drag = true;
                if (dragDirection != 0) {
                    drag(0, 100, 300, 100, 600, 100);
                } else {
                    drag(0, 100, 600, 100, 300, 100);
                }
                rootNode = dumpAt(CodeLoc.CL0002);
                nodesFound = ElementFinder.getInstance().evaluateXPath(safariXpath, rootNode, false, true);
            }

            // Makes one extra drag if any dragging happened or if the row's center is more than
            // 800 px from zero either way. For example, a center Y of -900 gives 900 > 800, so one
            // extra drag.
            if (drag || Math.abs(nodesFound[0].getVisibleBounds().getCenterY()) > 800) {
                if (dragDirection != 0) {
                    drag(0, 100, 300, 100, 600, 100);
                } else {
                    drag(0, 100, 600, 100, 300, 100);
                }
            }

            clickElement("xpath=//*[@accessibilityLabel='Safari' and @class='UIAStaticText']", CodeLoc.CL0093);

            int dragXValue;
            // Legacy layouts drag at the row's right edge plus 500 (a maxX of 300 gives 800);
            // other layouts drag at 100. The bounds come from the last dump, taken before the
            // extra drag.
            if (isLegacyLayout()) {
                dragXValue = (int) nodesFound[0].getVisibleBounds().getMaxX() + 500;
            } else {
                dragXValue = 100;
            }

            // Repeats the 600-to-300 drag five times, pausing 500 ms before each.
            for (int i = 0; i < 5; i++) {
                ThreadUtils.sleep(500);
                drag(0, dragXValue, 600, dragXValue, 300, 100);
            }

            // cleared reflects only the tap on the combined option; the confirmation tap's result
            // is not used.
            if (this.clearHistoryAndData) {
                cleared = clickElement(
                        "xpath=//*[@accessibilityLabel='Clear History and Website Data' and @class='UIAStaticText']",
                        CodeLoc.CL0094);

                if (isLegacyLayout()) {
                    clickElement("xpath=//*[@text and @accessibilityLabel='Clear']", CodeLoc.CL0095);
                } else {
                    clickElement(
                            "xpath=//*[@accessibilityLabel='Clear History and Data' and @class='UIAButton']",
                            CodeLoc.CL0096);
                }

            } else {
                if (this.clearHistory) {
                    cleared = clickElement(
                            "xpath=//*[@accessibilityLabel='Clear History' and @class='UIAStaticText']",
                            CodeLoc.CL0097);
                    if (isLegacyLayout()) {
                        clickElement("xpath=//*[@accessibilityLabel='Clear']", CodeLoc.CL0098);
                    } else {
                        clickElement(
                                "xpath=//*[@accessibilityLabel='Clear History' and @class='UIAButton']",
                                CodeLoc.CL0099);
                    }
                }
                if (this.clearCookies) {
                    if (clickElement(
                            "xpath=//*[@accessibilityLabel='Clear Cookies and Data' and @class='UIAStaticText']",
                            CodeLoc.CL0100)) {
                        // A successful cookies tap sets cleared to true only when history was not
                        // requested; otherwise cleared keeps the history result. For example, a
                        // failed history tap and a successful cookies tap give false.
                        cleared = this.clearHistory ? cleared : true;
                    }

                    if (isLegacyLayout()) {
                        clickElement("xpath=//*[@accessibilityLabel='Clear']", CodeLoc.CL0101);
                    } else {
                        clickElement(
                                "xpath=//*[@accessibilityLabel='Clear Cookies and Data' and @class='UIAButton']",
                                CodeLoc.CL0102);
                    }
                }
            }
        }
        return cleared;
    }
}
