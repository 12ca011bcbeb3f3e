/*
 * Single shared registry that keeps at most one Process per serial number, destroying the earlier
 * one whenever a serial is registered again or unregistered, and that kills the two runner
 * executables by name.
 */
package com.torlelin.device.ios;

import com.torlelin.imagestudio.AppUtils;

import java.util.HashMap;

public class ProcessRegistry {
    private ProcessRegistry() {

    }

    private static ProcessRegistry instance = new ProcessRegistry();

    public static ProcessRegistry getInstance() {
        return instance;
    }

    private HashMap<String, Process> processes = new HashMap<>();
    private boolean killed = false;

    /**
     * The killed flag makes only the first call kill the runner tasks; every later call does
     * nothing.
     */
    public synchronized void killRunners() {
        if (!killed) {
            killed = true;
            AppUtils.killAllTasks("xcuitest_runner.exe");
            AppUtils.killAllTasks("xcuitest_runner2.exe");
        }
    }

    public synchronized void register(String serialNumber, Process process) {
        // Registering a serial again first destroys the process already stored for it.
        unregister(serialNumber);
        processes.put(serialNumber, process);
    }

    public synchronized void unregister(String serialNumber) {
        Process oldProcess = processes.remove(serialNumber);
        if (oldProcess != null) {
            destroyProcess(oldProcess);
        }
    }

    /**
     * Destroys every registered process but leaves them in the map.
     */
    public void close() {
        for (Process process : processes.values()) {
            destroyProcess(process);
        }
    }

    /**
     * Exceptions from destroy are swallowed, so one failing process does not stop close from
     * reaching the rest.
     */
    private static void destroyProcess(Process proc) {
        try {
            proc.destroy();
        } catch (Exception e){

        }
    }
}
