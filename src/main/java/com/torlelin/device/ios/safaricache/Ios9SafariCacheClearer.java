/*
 * Clears Safari history and website data through the Settings app on iOS 9 and 10, the range
 * create picks it for. doClear forces portrait and dumps the screen to find the Settings search
 * field. On non-legacy layouts it first taps a button until that field shows; it then drags until
 * the field is usable, clears and refills it with "Clear History", and taps the matching result
 * and its confirmation. One dump options builder is shared by both loops, with its code location
 * switched between them.
 */
package com.torlelin.device.ios.safaricache;

import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.DumpOptionsBuilder;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.utils.ThreadUtils;

public class Ios9SafariCacheClearer extends SafariCacheClearer {

    /**
     * Locates the Settings search field by its placeholder; used as a dump hint and as a click
     * target.
     */
    public static final String SEARCH_FIELD_XPATH = "xpath=//*[@placeholder='Settings']";

    Ios9SafariCacheClearer(AbstractIosDevice device, boolean legacyLayout, boolean landscape) {
        super(device, legacyLayout, landscape);
    }

    @Override
    protected void launchSettings() {
        // Uses relaunch=false when the device supports it, with a fallback to a UI launch on any
        // exception. Devices without relaunch support go straight to the UI launch.
        if (device.isRelaunchSupported()) {
            try {
                device.launchWithCommand(PREFERENCES_BUNDLE_ID, CommandParams.empty().put("relaunch", false));
            } catch (Exception e) {
                _log.warn("Faild to launch: com.apple.Preferences via PaltielX, will try by Dump and Click");
                device.launchAppIfNotRunning(PREFERENCES_BUNDLE_ID, "Settings");
            }
        } else {
            device.launchAppIfNotRunning(PREFERENCES_BUNDLE_ID, "Settings");
        }
    }

    @Override
    protected boolean doClear() {
        sendCommand("{portrait}", null, -1, false, 0, 0);

        // Kept as a builder rather than built once, so it can be rebuilt later with another code
        // location; the known XPath is passed along with the dump.
        DumpOptionsBuilder dumpOptionsBuilderSearchBar = DumpOptions.builder().setNonInstrumentedOnly(true)
                .setVisibleOnly(true).setKeyboardOnly(true).setCodeLocation(CodeLoc.CL0083)
                .addKnownXpath(SEARCH_FIELD_XPATH);

        UiNode rootNode = dump(dumpOptionsBuilderSearchBar.build());
        UiNode[] nodesFound = ElementFinder.getInstance().evaluateXPath(SEARCH_FIELD_XPATH, rootNode, false, false);

        // Non-legacy layouts only: while the field is missing, it taps the first UIAButton and
        // re-dumps, for up to MAX_CLICKS taps.
        if (!isLegacyLayout()) {
            int click = 0;
            final int MAX_CLICKS = 8; // workaround to possible endless loop
            while ((nodesFound == null || nodesFound.length == 0) && click < MAX_CLICKS) {
                // Checks the same dump for a Settings-placeholder node nested in another one; if
                // such a node is found, doClear returns false at once.
                nodesFound = ElementFinder.getInstance().evaluateXPath("xpath=//*[@placeholder='Settings' and ./parent::*[@placeholder='Settings']]", rootNode, false, false);

                if (nodesFound != null && nodesFound.length > 0) {
                    return false;
                }
                // When no button can be clicked, the loop stops and the code goes on with whatever
                // nodesFound holds.
                if (clickElement("xpath=//*[@class='UIAButton']", CodeLoc.CL0084)) {
                    // Re-dumps after the click so a result changed by the click is seen here.
                    rootNode = dump(dumpOptionsBuilderSearchBar.build());
                    nodesFound = ElementFinder.getInstance().evaluateXPath(SEARCH_FIELD_XPATH, rootNode, false, false);
                    // If the eighth tap still leaves the field missing, an InternalException is
                    // thrown.
                    if (++click == MAX_CLICKS && (nodesFound == null || nodesFound.length == 0)) {
                        throw new InternalException(null, "Failed to clear Safari cache - failed to open search bar in Settings",
                                InternalException.UNKNOWN);
                    }
                } else {
                    break;
                }
            }
        }

        // Mutates the shared builder to code location CL0004 for the drag loop's dumps.
        DumpOptions dumpOptionsSearch = dumpOptionsBuilderSearchBar.setCodeLocation(CodeLoc.CL0004).build();

        int numOfDrags = 0;
        final int MAX_DRAGS = 8; // limits the number of drags
        // Each pass makes a 300-to-600 drag and re-dumps, at most eight times. The eighth drag
        // throws if the field is then missing or still clickable.
        while (nodesFound.length > 0 && nodesFound[0].isClickable() && numOfDrags < MAX_DRAGS) {
            drag(0, 100, 300, 100, 600, 100);
            UiNode newRootNode = dump(dumpOptionsSearch);
            nodesFound = ElementFinder.getInstance()
                    .evaluateXPath(SEARCH_FIELD_XPATH, newRootNode, false, false);
            // A null result, as opposed to an empty one, falls back to the nested-placeholder
            // pattern.
            if (nodesFound == null) {
                nodesFound = ElementFinder.getInstance().evaluateXPath("xpath=//*[@placeholder='Settings' and ./parent::*[@placeholder='Settings']]", newRootNode, false, false);
            }
            if (++numOfDrags == MAX_DRAGS && (nodesFound.length == 0 || nodesFound[0].isClickable())) {
                throw new InternalException(null,
                        "Failed to clear Safari cache - failed to open search bar in Settings",
                        InternalException.UNKNOWN);
            }
        }

        if (nodesFound.length == 0) {
            drag(0, 100, 300, 100, 600, 100);
        }
        // Tap the field, tap "Clear text" to empty it, then tap the field again so the typed text
        // below goes into it.
        clickElement(SEARCH_FIELD_XPATH, CodeLoc.CL0085);
        clickElement("xpath=//*[@text='Clear text']", CodeLoc.CL0086);
        clickElement(SEARCH_FIELD_XPATH, CodeLoc.CL0087);

        ThreadUtils.sleep(1000);

        // The trailing newline submits the search after typing.
        sendCommand("Clear History\n", null, -1, false, 0, 0);

        // non-short-circuit OR so that both clicks are attempted
        boolean cleared = clickElement("xpath=//*[@text='Clear History and Website Data']", CodeLoc.CL0088)
                | clickElement("xpath=//*[@text='Clear History and Website Data' and ./parent::"
                        + "*[@text='Clear History and Website Data']]", CodeLoc.CL0089);

        // A legacy layout confirms with "Clear"; otherwise it waits 500 ms, then taps "Clear
        // History and Data".
        if (isLegacyLayout()) {
            cleared = cleared | clickElement("xpath=//*[@text='Clear']", CodeLoc.CL0090);
        } else {
            ThreadUtils.sleep(500);
            cleared = cleared | clickElement("xpath=//*[@text='Clear History and Data']", CodeLoc.CL0091);
        }

        // restore the landscape orientation
        if (isLandscape()) {
            sendCommand("{LANDSCAPE}", null, -1, false, 0, 0);
        }

        return cleared;
    }

}
