/*
 * Looks for a running process by scanning the output of a process list command, and maps the
 * configured product name to the application name to look for. On Windows the command is tasklist
 * under the windir directory; on macOS it is ps piped through grep by way of the shell. Matching
 * is a substring test on each output line.
 */
package com.torlelin.config;

import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.OperatingSystemUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProcessChecker {
    /**
     * On macOS, whatever name is passed, the ps output is matched against JavaApplicationStub,
     * because grep still filters by the given name first. When isCaseSensitive is false the
     * output line and that macOS name are lowercased; elsewhere appName must already be lowercase.
     */
    public static boolean isProcessRunning(String appName, boolean isCaseSensitive) throws IOException {
        final String[] win = {System.getenv("windir") + "\\system32\\" + "tasklist.exe"};
        // the name is single-quoted so the shell treats it as one literal argument
        final String[] mac = {"/bin/sh", "-c",
                "ps aux | grep '" + String.valueOf(appName).replace("'", "'\\''") + "'"};
        // Example of the quoting: the name a'b is passed as 'a'\''b', which closes the quote, adds
        // an escaped quote and reopens it; a null name becomes the text "null".
        final String[] command = OperatingSystemUtil.isOsx() ? mac : win;

        String line;
        boolean isRunning = false;

        if (OperatingSystemUtil.isOsx()) {
            appName = isCaseSensitive ? "JavaApplicationStub" : "JavaApplicationStub".toLowerCase();
        }

        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            // Reading stops at the first matching line or at end of output.
            while ((line = reader.readLine()) != null && !isRunning) {
                if (!isCaseSensitive) {
                    line = line.toLowerCase();
                }
                isRunning = line.contains(appName);
            }

            return isRunning;
        } catch (IOException e) {
            // Runtime.exec throws IOException when the command cannot start; the error is printed
            // and rethrown to the caller.
            System.err.println("Tried to check whether " + appName +
                    " is running and failed to run the shell script.");
            e.printStackTrace();
            throw e;
        }
    }

    public static String getDefaultAppExecutableName() {
        // Uses the non-admin executable name.
        return getAppExecutableName(false);
    }

    /**
     * The lowercased product name picks a known name; an unknown name gets the default. isAdmin
     * affects only the non-macOS default, and any exception, including unboxing a null isAdmin,
     * falls back to the standard name.
     */
    public static String getAppExecutableName(Boolean isAdmin) {
        if(OperatingSystemUtil.isOsx()) {
            try {
                switch (StudioConfiguration.getProductName().toLowerCase()) {
                    case "silkmobile":
                        return "SilkMobile.app";
                    case "seetestmanual":
                        return "SeeTestManual.app";
                    case "appiumstudio":
                        return "AppiumStudio.app";
                    case "appiumstudioenterprise":
                        return "AppiumStudioEnterprise.app";
                }
                return "SeeTestAutomation.app";
            } catch (Exception e) {
                return "SeeTestAutomation.app";
            }
        } else {
            try {
                switch (StudioConfiguration.getProductName().toLowerCase()) {
                    case "silkmobile":
                        return ProductConfig.silkMobileExe;
                    case "seetestmanual":
                        return ProductConfig.seeTestManualExe;
                    case "appiumstudio":
                        return ProductConfig.appiumStudioExe;
                    case "appiumstudioenterprise":
                        return ProductConfig.appiumStudioEnterpriseExe;
                }
                return isAdmin ? ProductConfig.studioAdminExe : ProductConfig.studioExe;
            } catch (Exception e) {
                return ProductConfig.studioExe;
            }
        }
    }
}
