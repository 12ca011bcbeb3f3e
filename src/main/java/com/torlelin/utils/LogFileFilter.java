package com.torlelin.utils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts log files named prefix, a timestamp and ".log", e.g. with prefix "app":
 * "app-2020-01-31-12-00-00.log" is 27 characters.
 */
class LogFileFilter implements FilenameFilter {
    String prefix = "";
    private int expectedLength;
    final STRollingFileAppender appender;

    public LogFileFilter(STRollingFileAppender appender, String prefix) {
        this.appender = appender;
        this.prefix = prefix;
        expectedLength = prefix.length() +
        "-yyyy-MM-dd-HH-mm-ss".length() +
        ".log".length();
    }

    @Override
    public boolean accept(File directory,
                          String fileName) {
        if (!fileName.startsWith(prefix)) {
            return false;
        }

        if (!fileName.endsWith(".log")) {
            return false;
        }

        // Length alone checks the timestamp part; its characters are not validated.
        if (fileName.length() != expectedLength) {
            return false;
        }

        return true;
    }
}
