/*
 * Clears Safari's cache by driving iOS Settings. clearCache calls launchSettings, waits 200 ms,
 * calls doClear, closes Settings and returns doClear's result; subclasses supply those two steps.
 * The protected helpers forward drags, dumps, keys and clicks to the AbstractIosDevice. The static
 * create methods pick the subclass by OS version.
 */
package com.torlelin.device.ios.safaricache;

import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ThreadUtils;

import org.apache.log4j.Logger;

public abstract class SafariCacheClearer {

    protected static final Logger _log = Logger.getLogger(SafariCacheClearer.class);

    public static final String PREFERENCES_BUNDLE_ID = "com.apple.Preferences";

    protected final AbstractIosDevice device;
    /**
     * Layout and orientation are fixed at construction and read by subclasses through the
     * accessors.
     */
    private final boolean legacyLayout;
    private final boolean landscape;

    SafariCacheClearer(AbstractIosDevice device, boolean legacyLayout, boolean landscape) {
        this.device = device;
        this.legacyLayout = legacyLayout;
        this.landscape = landscape;
    }

    protected abstract void launchSettings();

    protected abstract boolean doClear();

    /**
     * Settings is closed only if doClear returns; an exception from either step passes to the
     * caller without closeSettings running.
     */
    public boolean clearCache() {
        launchSettings();
        ThreadUtils.sleep(200);
        boolean cleared = doClear();
        closeSettings();
        return cleared;
    }

    protected void drag(int x, int y, int x2, int y2, int steps, long dragDuration) {
        device.drag(x, y, x2, y2, steps, dragDuration);
    }

    protected UiNode dump(DumpOptions dumpOptions) {
        return device.dumpView(dumpOptions);
    }

    protected UiNode dumpAt(CodeLoc codeLoc, String... knownXpaths) {
        return device.dumpWithKnownXpaths(codeLoc, knownXpaths);
    }

    protected void sendCommand(String command, String osKeyboardLanguage, int unicodeFromApp,
            boolean isAutomatic, int offsetX, int offsetY) {
        device.sendKeys(command, osKeyboardLanguage, unicodeFromApp, isAutomatic, offsetX, offsetY);
    }

    protected boolean clickElement(String xpath, CodeLoc codeLocation) {
        return device.clickElement(xpath, codeLocation);
    }

    protected boolean isLegacyLayout() {
        return legacyLayout;
    }

    protected boolean isLandscape() {
        return landscape;
    }

    protected void closeSettings() {
        this.device.applicationClose(SafariCacheClearer.PREFERENCES_BUNDLE_ID);
    }

    /**
     * Versions are checked from newest down, so the first match wins: 11.0 and up get the iOS 11
     * clearer, 9.0 up to 11 the iOS 9 clearer, and anything older throws.
     */
    public static SafariCacheClearer create(AbstractIosDevice device, boolean legacyLayout, boolean landscape) {
        if (device.isVersionAtLeast(11.0)) {
            return new Ios11SafariCacheClearer(device, legacyLayout, landscape);
        }
        if (device.isVersionAtLeast(9.0)) {
            return new Ios9SafariCacheClearer(device, legacyLayout, landscape);
        }

        throw new InternalException(null, "Clear Safari caches not supported for the given device",
                InternalException.INTERNAL_ERROR);
    }

    /**
     * From 9.0 on it delegates to the three-argument create, so the cookie and history flags are
     * dropped. Versions 7.x and 8.x get the legacy clearer, with the combined option set to
     * whether the version is at least 8.0; for example, 8.1 uses the combined option. Older
     * versions throw.
     */
    public static SafariCacheClearer create(AbstractIosDevice device, boolean legacyLayout, boolean landscape,
            boolean clearCookies, boolean clearHistory) {
        if (device.isVersionAtLeast(9.0)) {
            return create(device, legacyLayout, landscape);
        }
        if (device.isVersionAtLeast(7.0)) {
            return new LegacySafariCacheClearer(device, legacyLayout, landscape, clearCookies, clearHistory,
                                                device.isVersionAtLeast(8.0));
        }

        throw new InternalException(null, "Clear Safari caches not supported for the given device",
                InternalException.INTERNAL_ERROR);
    }
}
