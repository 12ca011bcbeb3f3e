/*
 * Holds process-wide mode flags and executable names as public static fields that any code may
 * change without synchronization. The static block sets the defaults, and the methods derive the
 * current mode from combinations of flags.
 */
package com.torlelin.config;

import com.torlelin.licenseutil.LicenseUtils;
import com.torlelin.utils.MessageBundle;

public class ProductConfig {
    public static final boolean FIXED_FLAG = false;
    public static boolean manualMode;
    public static boolean instrumentedMode;
    public static boolean cloudMode;
    public static boolean gridMode;
    public static boolean recordMode;
    public static boolean offlineMode;
    public static boolean loadMode;
    public static boolean sandboxMode;
    public static boolean automationOnly;
    public static boolean verboseMode;
    public static boolean macGridMode;
    public static boolean traceMode;
    public static boolean defaultEnabled;
    public static boolean debugMode;
    public static boolean onlyMode;
    public static boolean quietMode;
    public static boolean disablePopups;
    public static boolean silk;
    /**
     * Stays null until set elsewhere.
     */
    public static Integer buildNumber;
    public static String versionOverride;

    public static String pname;
    public static String seeTestManualExe;
    public static String silkMobileExe;
    public static String appiumStudioExe;
    public static String appiumStudioEnterpriseExe;
    public static String studioExe;
    public static String studioAdminExe;
    public static String macAppStubPath;

    static {
        // Among the boolean flags only defaultEnabled starts true; disablePopups is not assigned
        // here and keeps Java's default of false.
        verboseMode = false;
        silk = false;
        pname = "SeeTest";
        seeTestManualExe = "SeeTestManual.exe";
        silkMobileExe = "silkmobile.exe";
        appiumStudioExe = "AppiumStudio.exe";
        appiumStudioEnterpriseExe = "AppiumStudioEnterprise.exe";
        studioExe = "studio.exe";
        studioAdminExe = "studioAdmin.exe";
        macAppStubPath = "/Contents/MacOS/JavaApplicationStub";
        manualMode = false;
        instrumentedMode = false;
        cloudMode = false;
        gridMode = false;
        recordMode = false;
        offlineMode = false;
        loadMode = false;
        sandboxMode = false;
        automationOnly = false;
        macGridMode = false;
        traceMode = false;
        defaultEnabled = true;
        debugMode = false;
        onlyMode = false;
        quietMode = false;
        buildNumber = null;
        versionOverride = null;
    }

    public static boolean isManualMode() {
        return ProductConfig.manualMode;
    }

    public static boolean isAutomationOnly() {
        return ProductConfig.automationOnly;
    }

    public static boolean isManualInstrumented() {
        return ProductConfig.manualMode && ProductConfig.instrumentedMode;
    }

    public static boolean isInstrumentedMode() {
        // True in default automation (none of only, manual or load mode set) or in manual mode
        // with instrumentedMode. Example: manualMode true and instrumentedMode false gives false;
        // setting instrumentedMode as well gives true.
        return (!ProductConfig.onlyMode && !isManualMode() && !ProductConfig.loadMode) || isManualInstrumented();
    }

    public static String getModeDescription() {
        // Checked in priority order only, load, manual, then automation; when automationOnly or
        // silk is set and none of the others, the result is an empty string.
        if (ProductConfig.onlyMode) {
            return MessageBundle.getString("tmOnly.text");
        }
        if (ProductConfig.loadMode) {
            return MessageBundle.getString("tmLoad.text");
        }
        if (ProductConfig.manualMode) {
            return MessageBundle.getString("tmManual.text");
        }
        if (!ProductConfig.automationOnly && !ProductConfig.silk) {
            return MessageBundle.getString("tmAutomation.text");
        }
        return "";
    }

    public static String getVersion() {
        // Reads the version from the license holder; versionOverride is not consulted here.
        return LicenseUtils.getLicenseHolder().getVersion();
    }
}
