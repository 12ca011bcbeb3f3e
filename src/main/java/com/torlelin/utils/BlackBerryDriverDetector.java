/*
 * Reports whether a USB driver manager executable exists under Common Files in either Program
 * Files folder, and caches the answer in a static Boolean.
 */
package com.torlelin.utils;

import java.io.File;

public class BlackBerryDriverDetector {

    private static Boolean blackBerryDriverPresent = null;

    public static boolean isBlackBerryDriverInstalled() {
        // Only a cached true short-circuits; a cached false falls through, so a negative result is
        // checked again on every call.
        if (blackBerryDriverPresent != null && blackBerryDriverPresent)
            return blackBerryDriverPresent;
        // If either variable is unset, string concatenation turns its path into one starting with
        // "null", and that file is simply not found.
        String envVar = System.getenv("PROGRAMW6432");
        String envVarx32 = System.getenv("PROGRAMFILES");
        File f = new File(envVarx32 + "\\Common Files\\Research In Motion\\USB Drivers\\BbDevMgr.exe");
        File f1 = new File(envVar + "\\Common Files\\Research In Motion\\USB Drivers\\BbDevMgr.exe");
        // The fixed C:\ paths are tried only when neither environment-based path exists; true is
        // cached as soon as any one of the four files exists.
        if (!f.exists() && !f1.exists()) {
            f = new File("C:\\Program Files\\Common Files\\Research In Motion\\USB Drivers\\BbDevMgr.exe");
            f1 = new File("C:\\Program Files (x86)\\Common Files\\Research In Motion\\USB Drivers\\BbDevMgr.exe");
            if (!f1.exists() && !f.exists()) {
                blackBerryDriverPresent = false;
                return blackBerryDriverPresent;
            }
        }
        blackBerryDriverPresent = true;
        return blackBerryDriverPresent;
    }

}
