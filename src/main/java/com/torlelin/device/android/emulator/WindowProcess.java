/*
 * Holds one tasklist row, with image name, process id and window title, filled in directly by
 * ProcessUtils and printed through toString.
 */
package com.torlelin.device.android.emulator;

public class WindowProcess {
    String imageName;
    int pid;
    String windowTitle;

    @Override
    public String toString() {
        return "WindowProcess{" +
                "imageName='" + imageName + '\'' +
                ", pid=" + pid +
                ", windowTitle='" + windowTitle + '\'' +
                '}';
    }
}
