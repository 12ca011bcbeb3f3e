/*
 * Answers platform questions from the os.name system property and, when the host is not OS X,
 * reads the OS name from the SYSTEMINFO command's output. isOsx caches its first answer under the
 * class lock, while isWindows reads the property on every call.
 */
package com.torlelin.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class OperatingSystemUtil {
    /**
     * Null until isOsx first runs; from then on it holds that first answer for as long as the
     * class is loaded.
     */
    private static Boolean cachedIsOsx = null;

    public static boolean isOsx() {
        synchronized (OperatingSystemUtil.class) {
            if (cachedIsOsx == null) {
                cachedIsOsx = System.getProperty("os.name").contains("OS X");
            }
        }
        return cachedIsOsx;
    }

    public static boolean isNotOsx() {
        return !isOsx();
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    /** Windows gives sockets a small default receive buffer, too small for the screen frames. */
    public static boolean needsLargeReceiveBuffer() {
        return isWindows();
    }

    public static String getWindowsOsName() {
        String osInfo = "";
        String regex = "OS Name:";
        try {
            if (isOsx()) {
                return osInfo;
            }
            Process process = Runtime.getRuntime().exec("SYSTEMINFO");
            try (BufferedReader sysInfoReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line = sysInfoReader.readLine();
                while (line != null) {
                    if (line.contains(regex)) {
                        // Takes the text after the last "OS Name:" on the line and trims it, so
                        // "OS Name:     X" yields "X".
                        String foundStr = line.substring(line.lastIndexOf(regex) + regex.length());
                        osInfo = foundStr.trim();
                        break;
                    }
                    line = sysInfoReader.readLine();
                }
            }
        } catch(IOException e){
        }
        // Stays empty if no line carries the label or the command cannot be started, because the
        // IOException is dropped.
        return osInfo;
    }
}
