/*
 * Runs adb commands through bash, with the executable file named plain adb.
 */
package com.torlelin.utils;

class UnixAdbRunner extends AdbRunner {

    @Override
    public Process startProcess(ProcessBuilder command) {
        // Rewrites the command in place, e.g. [adb, devices] becomes [bash, -f, adb, devices].
        prependWrapper(command, "bash");
        return startQuietly(command);
    }

    @Override
    public String getExecutableName() {
        return "adb";
    }
}
