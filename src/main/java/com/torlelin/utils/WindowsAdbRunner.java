/*
 * Runs adb commands through the bash found in the bundled cygwin bin folder, with the executable
 * named adb.exe.
 */
package com.torlelin.utils;

import java.io.File;

class WindowsAdbRunner extends AdbRunner {
    /**
     * Resolves to user.dir/bin/cygwin/bin; bash's absolute path there becomes the first element,
     * e.g. [x, y] turns into [<binDir>/bash, -f, x, y].
     */
    private final File binDir = new File(new File(new File(System.getProperty("user.dir"), "bin"), "cygwin"), "bin");

    @Override
    public Process startProcess(ProcessBuilder command) {
        prependWrapper(command, new File(binDir, "bash").getAbsolutePath());
        return startQuietly(command);
    }

    @Override
    protected String getExecutableName() {
        return "adb.exe";
    }
}
