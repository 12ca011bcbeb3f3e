/*
 * Clears Safari's cache on iOS 11 devices. clearCache replaces the base Settings-driven flow: it
 * requires the device's image agent to be an IosInjector and calls its clearSafariCache, but only
 * on cloud version 11.2 or later. launchSettings and doClear drive the Settings UI instead: force
 * portrait, open the Search field, type "Safari", pick the Safari result, swipe up, tap the clear
 * control, then restore landscape if needed.
 */
package com.torlelin.device.ios.safaricache;

import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.OperationNotSupportedForVersionException;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.ios.automation.IosDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.agent.appiphone.IosInjector;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.utils.ThreadUtils;

import java.util.Optional;

public class Ios11SafariCacheClearer extends SafariCacheClearer {

    Ios11SafariCacheClearer(AbstractIosDevice device, boolean legacyLayout, boolean landscape) {
        super(device, legacyLayout, landscape);
    }

    @Override
    public boolean clearCache() {
        // A null agent, or one that is not an IosInjector, ends in an InternalException with
        // INTERNAL_ERROR before any clearing is attempted.
        IosInjector injector = Optional.ofNullable(device.getImageAgent())
                .filter(p -> p instanceof IosInjector)
                .map(inj -> (IosInjector)inj)
                .orElseThrow(() -> new InternalException(null, "Failed to clear Safari cache due to internal error.",
                        InternalException.INTERNAL_ERROR));
    
        // Versions before 11.2 are refused with OPERATION_FAILURE without asking the injector to
        // clear anything.
        if (injector.isCloudVersionSupported(11, 2)) {
            try {
                injector.clearSafariCache();
            } catch (OperationNotSupportedForVersionException onsfve) {
                _log.warn("Clear Safari cache not supported for on the cloud version");
                throw onsfve;
            }
        } else {
            throw new InternalException(null, "Clear Safari cache not supported for remote iOS " +
                    "11 device on cloud version prior to 11.2", 
                    InternalException.OPERATION_FAILURE);
        }

        // Reaching this line only means clearSafariCache returned without throwing; no result from
        // the injector is checked.
        return true;
    }

    @Override
    protected void launchSettings() {
        // relaunch=true asks for a fresh start of Settings; on any exception it falls back to
        // launching through the UI, which starts Settings only if it is not already running.
        try {
            device.launchWithCommand(PREFERENCES_BUNDLE_ID, CommandParams.empty().put("relaunch", true));
        } catch (Exception e) {
            _log.warn("Failed to launch: com.apple.Preferences via PaltielX, will try by Dump and Click");
            device.launchAppIfNotRunning(PREFERENCES_BUNDLE_ID, "Settings");
        }
    }

    @Override
    protected boolean doClear() {
        // Forces portrait so the fixed drag coordinates below fit the screen; landscape is
        // restored at the end when this clearer was built for it.
        sendCommand("{portrait}", null, -1, false, 0, 0);

        // One keyboard-only, visible-only, non-instrumented dump setup, reused for every re-dump
        // in the loop.
        DumpOptions dumpOptionsSearchBar = DumpOptions.builder().setNonInstrumentedOnly(true).setVisibleOnly(true)
                .setKeyboardOnly(true).build();

        UiNode rootNode = dump(dumpOptionsSearchBar);
        UiNode[] nodesFound = ElementFinder.getInstance()
                .evaluateXPath("xpath=//*[@placeholder='Search']", rootNode, false, false);

        int numOfDrags = 0;
        // Drags with the 300-to-600 pattern while the Search field is found and clickable,
        // re-dumping each time. The third drag throws if the field is then missing or still
        // clickable, so there are at most three drags.
        while (nodesFound.length > 0 && nodesFound[0].isClickable()) {
            drag(0, 100, 300, 100, 600, 100);
            UiNode newRootNode = dump(dumpOptionsSearchBar);
            nodesFound = ElementFinder.getInstance()
                    .evaluateXPath("xpath=//*[@placeholder='Search']", newRootNode, false, false);
            if (++numOfDrags == 3 && (nodesFound.length == 0 || nodesFound[0].isClickable())) {
                throw new InternalException(null,
                        "Failed to clear Safari cache - failed to open search bar in Settings",
                        InternalException.UNKNOWN);
            }
        }
        
        // If the field dropped out of the last dump, one more drag is made before clicking it by
        // XPath.
        if (nodesFound.length == 0) {
            drag(0, 100, 300, 100, 600, 100);
        }

        clickElement("xpath=//*[@placeholder='Search']", CodeLoc.CL0137);
        ThreadUtils.sleep(1000);

        IosDevice uiAutomation = Optional.ofNullable(device.getImageAgent())
                .filter(p -> p instanceof IosInjector)
                .map(inj -> (IosInjector)inj)
                .map(IosInjector::getUiAutomation).orElse(null);

        // Types into the Search field that the click above focused; the 1000 ms sleep gives that
        // field time to take input.
        uiAutomation.type("Safari");

        // The [2] index is 1-based and applies to the whole parenthesized set, so this clicks the
        // second Safari static text among the search results.
        boolean cleared = clickElement(
                "xpath=(//*[@text='Search results']/*/*[@text='Safari' and @class='UIAStaticText'])[2]",
                CodeLoc.CL0138);

        // Swipe from 50 px above the bottom edge to a quarter of the height, at three quarters of
        // the width. For example, on a 1000x2000 screen it runs at x 750 from y 1950 to y 500.
        int startY = device.getPhysicalScreenSize().height - 50;
        int endY = (int) (device.getPhysicalScreenSize().height * 0.25);
        int xPos = (int) (device.getPhysicalScreenSize().getWidth() * 0.75);
        drag(0, xPos, startY, xPos, endY, 100);

        // The non-short-circuit | keeps an earlier success. A legacy layout taps "Clear";
        // otherwise it waits 500 ms, then taps the labeled accessibility element.
        if (isLegacyLayout()) {
            cleared = cleared | clickElement("xpath=//*[@text='Clear']", CodeLoc.CL0139);
        } else {
            ThreadUtils.sleep(500);
            cleared = cleared | clickElement(
                    "xpath=//*[@label='Clear History and Website Data' and @knownSuperClass='UIAccessibilityElement']",
                    CodeLoc.CL0140);
        }

        // restore the landscape orientation
        if (isLandscape()) {
            sendCommand("{LANDSCAPE}", null, -1, false, 0, 0);
        }

        // True if either the Safari result click or a confirmation click succeeded.
        return cleared;
    }

}
