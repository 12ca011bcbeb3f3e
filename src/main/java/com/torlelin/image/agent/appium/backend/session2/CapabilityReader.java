/*
 * Reads typed settings out of a capabilities map keyed by each AppiumCapability's name. Three
 * private readers look up the key, fall back to the capability's default only when the key is
 * absent, and convert through the value's string form, returning null or false instead of
 * throwing; every public getter builds on them. The results cover timeouts, report options, the
 * driver context, browser flags and the Android or iOS app configs, which get the reset rules
 * applied before construction.
 */
package com.torlelin.image.agent.appium.backend.session2;

import static com.torlelin.image.agent.appium.AppiumCapability.*;

import com.torlelin.image.agent.appium.AppiumCapability;
import com.torlelin.image.agent.appium.backend.context.AppContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public abstract class CapabilityReader {

    /**
     * Boolean.valueOf yields true only for "true" in any case, so "yes" or "1" read as false; null
     * comes back only when the key is absent with no default, or the stored value is null.
     */
    private static Boolean readBoolean(Map<String, Object> caps, AppiumCapability capability) {
        try {
            Object val = caps.getOrDefault(capability.capName, capability.defaultVal);
            return val == null ? null : Boolean.valueOf(val.toString());
        } catch (Exception x) {
            return false;
        }
    }

    public static boolean getBoolean(Map<String, Object> caps, AppiumCapability capability) {
        Boolean val = readBoolean(caps, capability);
        return val == null ? false : val;
    }

    public static boolean hasCapability(Map<String, Object> caps, AppiumCapability capability) {
        return caps.containsKey(capability.capName);
    }

    private static String readString(Map<String, Object> caps, AppiumCapability capability) {
        try {
            Object val = caps.getOrDefault(capability.capName, capability.defaultVal);
            return val == null ? null : val.toString();
        } catch (Exception x) {
            return null;
        }
    }

    /**
     * Parses the string form, so "60" gives 60 while "60.5", "abc" or an out-of-range number give
     * null.
     */
    public static Integer readInteger(Map<String, Object> caps, AppiumCapability capability) {
        try {
            Object val = caps.getOrDefault(capability.capName, capability.defaultVal);
            return val == null ? null : Integer.valueOf(Integer.parseInt(val.toString()));
        } catch (Exception x) {
            return null;
        }
    }

    // --- typed getters ---

    public static Optional<String> getProjectBaseDirectory(Map<String, Object> caps) {
        String val = readString(caps, PROJECT_BASE_DIRECTORY);
        return val == null ? Optional.empty() : Optional.of(val);
    }

    public static Optional<Integer> getCommandTimeoutMillis(Map<String, Object> caps) {
        // Example: a value of 60 gives 60000, cast to int.
        Integer seconds = readInteger(caps, NEW_COMMAND_TIMEOUT_SECONDS);
        if (seconds == null)
            return Optional.empty();
        return Optional.of((int) TimeUnit.SECONDS.toMillis(seconds));
    }

    public static Optional<ReportOptions> getReportOptions(Map<String, Object> caps) {
        // Report options exist only if the caller set a format or directory explicitly; defaults
        // alone do not create them, but once present each field falls back to its default.
        if (!caps.containsKey(REPORT_FORMAT.capName) && !caps.containsKey(REPORT_DIRECTORY.capName))
            return Optional.empty();

        String format = readString(caps, REPORT_FORMAT);
        String directory = readString(caps, REPORT_DIRECTORY);
        String testName = readString(caps, TEST_NAME);
        return Optional.of(new ReportOptions(format, directory, testName));
    }

    /**
     * Behaves like getBoolean for DONT_GO_HOME_ON_QUIT, exposed as a Function.
     */
    public static final Function<Map<String, Object>, Boolean> dontGoHomeOnQuitReader = caps -> {
        Boolean val = readBoolean(caps, DONT_GO_HOME_ON_QUIT);
        return val == null ? false : val;
    };

    public static Optional<String> getOrientation(Map<String, Object> caps) {
        String val = readString(caps, ORIENTATION);
        if (val == null)
            return Optional.ofNullable(null);
        // Example: "LANDSCAPE" becomes "landscape" and then "Landscape".
        return Optional.ofNullable(StringUtils.capitalize(val.toLowerCase()));
    }

    public static Optional<String> getNvProfile(Map<String, Object> caps) {
        return Optional.ofNullable(readString(caps, NV_PROFILE));
    }

    public static Map<String, String> getExtraCapabilities(Map<String, Object> caps) {
        // Matching ignores case, so a key "HybridClick" matches hybridClick; the original key
        // spelling is kept in the result, null values are dropped, others become strings, and no
        // defaults are applied.
        final Set<String> extraCaps = Arrays.stream(ExtraCapability.values()).map(e -> e.capName.toLowerCase()).collect(Collectors.toSet());
        Map<String, String> extra = new HashMap<>();
        for (String key : caps.keySet()) {
            if (extraCaps.contains(key.toLowerCase())) {
                Object val = caps.get(key);
                if (val != null) {
                    extra.put(key, val.toString());
                }
            }
        }
        return extra;
    }

    // --- driver type ---
    // order of preference: AUTO_WEBVIEW > ChromeBrowser > Instrumented > NonInstrumented

    public static AppContext getDriverType(Map<String, Object> caps) {
        // Only a value reading true selects web; an absent value with no default reads as null and
        // falls through to the browser check.
        Boolean autoWebView = readBoolean(caps, AUTO_WEBVIEW);
        if (autoWebView != null && autoWebView)
            return AppContext.web;

        String browser = readString(caps, BROWSER_NAME);
        if (isChromeFamily(browser))
            return AppContext.web;

        boolean instrument = readBoolean(caps, INSTRUMENT_APP);
        if (instrument)
            return AppContext.nativeInstrumented;

        return AppContext.nativeNonInstrumented;
    }

    public static BrowserFlags getBrowserFlags(Map<String, Object> caps) {
        String browser = readString(caps, BROWSER_NAME);
        return new BrowserFlags(isChromeFamily(browser), isSafari(browser));
    }

    /**
     * Unlike getDriverType, the browser step here checks for Safari, not the Chrome family; the
     * flag is passed unchanged to whichever AppContext factory is chosen.
     */
    public static AppContext getDriverTypeWithFlag(Map<String, Object> caps, boolean flag) {
        Boolean autoWebView = readBoolean(caps, AUTO_WEBVIEW);
        if (autoWebView != null && autoWebView)
            return AppContext.createWeb(flag);

        String browser = readString(caps, BROWSER_NAME);
        if (isSafari(browser))
            return AppContext.createWeb(flag);

        boolean instrument = readBoolean(caps, INSTRUMENT_APP);
        if (instrument)
            return AppContext.createInstrumented(flag);

        return AppContext.createNative(flag);
    }

    public static boolean isUiAutomation(Map<String, Object> caps) {
        String automationName = readString(caps, AUTOMATION_NAME);
        return "UIAutomation".equalsIgnoreCase(automationName);
    }

    private static boolean isChromeFamily(String browser) {
        // "browser" counts as Chrome family alongside "chrome" and "chromium", compared without
        // case.
        return browser != null && Arrays.asList("chrome", "chromium", "browser").contains(browser.toLowerCase());
    }

    private static boolean isSafari(String browser) {
        return "safari".equalsIgnoreCase(browser);
    }

    // --- app configs ---

    public static Optional<AppConfig> getAppConfig(Map<String, Object> caps) {
        String app = readString(caps, APP);
        boolean instrument = readBoolean(caps, INSTRUMENT_APP);
        boolean fullReset = readBoolean(caps, FULL_RESET);
        boolean noReset = readBoolean(caps, NO_RESET);
        // When fullReset is asked for and an app is given, noReset is cleared so BaseConfig keeps
        // fullReset; without an app, noReset stays and BaseConfig then clears fullReset. Example:
        // fullReset true, noReset true, app "a.apk" gives fullReset true, noReset false.
        boolean noResetCalculated = fullReset && app != null ? false : noReset;
        // The value passed on is the negation of the DONT_STOP_APP_ON_RESET reading.
        boolean dontStopAppOnReset = !readBoolean(caps, DONT_STOP_APP_ON_RESET);

        String activityName = readString(caps, APP_ACTIVITY);
        String packageName = readString(caps, APP_PACKAGE);
        String browserName = null;
        String browser = readString(caps, BROWSER_NAME);
        if (isChromeFamily(browser)) {
            browserName = "http://";
        }

        // An empty result means nothing identifies an app: no app path, activity, package or
        // Chrome-family browser.
        if (app == null && activityName == null && packageName == null && browserName == null) {
            return Optional.empty();
        }

        AppConfig ac = new AppConfig(app, instrument, fullReset, noResetCalculated, browserName, dontStopAppOnReset, packageName, activityName);
        // Keystore settings are not constructor arguments and are copied in afterwards, read with
        // the same default fallback as the other capabilities.
        ac.setUseKeystore(readBoolean(caps, USE_KEYSTORE));
        ac.setKeystorePath(readString(caps, KEYSTORE_PATH));
        ac.setKeystorePassword(readString(caps, KEYSTORE_PASSWORD));
        ac.setKeyAlias(readString(caps, KEY_ALIAS));
        ac.setKeyPassword(readString(caps, KEY_PASSWORD));
        return Optional.of(ac);
    }

    public static Optional<IosAppConfig> getIosAppConfig(Map<String, Object> caps) {
        String app = readString(caps, APP);
        boolean instrument = readBoolean(caps, INSTRUMENT_APP);
        boolean fullReset = readBoolean(caps, FULL_RESET);
        boolean noReset = readBoolean(caps, NO_RESET);
        boolean noResetCalculated = fullReset && app != null ? false : noReset;
        boolean dontStopAppOnReset = !readBoolean(caps, DONT_STOP_APP_ON_RESET);

        String bundleId = readString(caps, BUNDLE_ID);
        String browserName = null;
        String browser = readString(caps, BROWSER_NAME);
        if (isSafari(browser)) {
            browserName = "http://";
        }

        if (app == null && bundleId == null && browserName == null) {
            return Optional.empty();
        }

        return Optional.of(new IosAppConfig(app, instrument, fullReset, noResetCalculated, browserName, dontStopAppOnReset, bundleId));
    }

    public static String getAutomationName(Map<String, Object> caps) {
        return readString(caps, AUTOMATION_NAME);
    }

    public static boolean isNoReset(Map<String, Object> caps) {
        return readBoolean(caps, NO_RESET);
    }

    public static boolean isFullReset(Map<String, Object> caps) {
        return readBoolean(caps, FULL_RESET);
    }

    public static boolean isChromeBrowser(Map<String, Object> caps) {
        if (caps == null)
            return false;
        // Unlike the other browser checks, this reads the raw "browserName" key with no default
        // and matches only the exact spelling "Chrome".
        return "Chrome".equals((String) caps.get("browserName"));
    }

}
