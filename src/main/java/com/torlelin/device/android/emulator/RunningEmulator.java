package com.torlelin.device.android.emulator;

/**
 * An emulator started from an AVD on a console port; adb names it "emulator-PORT".
 */
public class RunningEmulator {
    private final String avdName;
    private final Integer port;
    private final Process process;

    public RunningEmulator(String avdName, Integer port, Process process) {
        this.avdName = avdName;
        this.port = port;
        this.process = process;
    }

    public Integer getPort() {
        return port;
    }

    public Process getProcess() {
        return process;
    }

    public String getDeviceId() {
        return "emulator-" + port;
    }

    @Override
    public String toString() {
        return getDeviceId() + " (" + avdName + ')';
    }
}
