/*
 * Sets the jna.library.path system property when it is missing or empty, then logs it together
 * with the class path, java.library.path, java.home and the OS loader path variable.
 */
package com.torlelin.utils;

import java.io.File;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class NativeLibraryPaths {
    private static Logger _log = Logger.getLogger(NativeLibraryPaths.class);

    public static void check() {
        String libPath = System.getProperty("jna.library.path");
        // A value already set is kept; otherwise it becomes the OS-specific native folder plus the
        // OCR lib folder, e.g. user.dir /app on macOS gives
        // /app/bin/native/darwin/:/app/bin/ocr/lib/.
        if (libPath == null || libPath.isEmpty()) {
            String userDir = System.getProperty("user.dir");
            File d = new File(userDir);
            String libsLocation;
            if (SystemUtils.IS_OS_MAC_OSX) {
                libsLocation = "/bin/native/darwin/";
            } else {
                libsLocation = "\\bin\\native\\win32-x86\\";
            }

            libPath = d.getAbsolutePath() + libsLocation;
            libPath += File.pathSeparator + d.getAbsolutePath() + "/bin/ocr/lib/";
            System.setProperty("jna.library.path", libPath);
            libPath = System.getProperty("jna.library.path");

        }

        // Only ';' separators are split onto new lines, so a Windows list prints one entry per
        // line while a macOS ':' list stays on one line.
        _log.info("jna.library.path is set to " + libPath.replaceAll(";", "\n\t"));
        _log.info("classpath is  " + System.getProperty("java.class.path"));
        _log.info("java.library.path is  " + System.getProperty("java.library.path"));
        _log.info("java.home is  " + System.getProperty("java.home"));
        if (SystemUtils.IS_OS_MAC_OSX) {
            _log.info("DYLD_LIBRARY_PATH is  " + System.getenv("DYLD_LIBRARY_PATH"));
        } else {
            _log.info("PATH is  " + System.getenv("PATH"));

        }

    }

}
