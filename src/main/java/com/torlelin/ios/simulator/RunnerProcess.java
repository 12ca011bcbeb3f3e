/*
 * Wraps a launched automation runner: its Process, extra process ids, host and ports. It adds
 * termination watching and teardown. getPid reads the process id by reflection and caches it.
 * monitorTermination starts one background thread that checks every 100 ms and calls back with the
 * pid of the first watched process found gone. close kills the process and every extra pid,
 * interrupts that thread and marks the instance closed, so later close calls do nothing.
 */
package com.torlelin.ios.simulator;

import com.torlelin.utils.CommandRunner;
import com.torlelin.utils.ValueHolder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

/**
 * This class represents an automation runner of a simulator.
 */
public class RunnerProcess {

    private static final Logger log = Logger.getLogger(RunnerProcess.class);
    public final String hostName;
    public final String udid;
    /**
     * Extra process ids. The monitor checks them with ps, and close sends each one kill -9. The
     * array is empty when no varargs are passed.
     */
    public final int[] pids;
    public final Process process;
    public final int port;
    public final int pingPort;
    public final int secondaryPort;
    private Thread monitorThread;
    /**
     * -1 means the pid is not known yet. It stays -1 when the process class is not
     * java.lang.UNIXProcess or reflection fails, so later calls try again.
     */
    private long cachedPid = -1;
    /**
     * close sets this as its last step; only its presence is checked.
     */
    private ValueHolder<Boolean> closed;

    /**
     * instrumentationPort is stored as port and mirrorPort as secondaryPort.
     */
    public RunnerProcess(Process process, String udid, String hostName,
                         int pingPort, int instrumentationPort, int mirrorPort, int... pids) {
        this.process = process;
        this.pids = pids;
        this.hostName = hostName;
        this.port = instrumentationPort;
        this.pingPort = pingPort;
        this.secondaryPort = mirrorPort;
        this.udid = udid;
        this.closed = new ValueHolder<>();
    }

    @Override
    public String toString() {
        // Calls getPid, so printing may trigger the reflective lookup and its error log.
        return "pid: " + this.getPid() + ", alive: " + process.isAlive() + ", listening on port: " + this.port;
    }

    public long getPid() {

        if (cachedPid != -1) {
            return cachedPid;
        }

        try {
            // TODO We don't really want to do that - java >= 9 introduces a better process API
            if (process.getClass().getName().equals("java.lang.UNIXProcess")) {
                Field fPid = process.getClass().getDeclaredField("pid");
                fPid.setAccessible(true);
                cachedPid = fPid.getLong(process);
                // Puts the field's accessibility back after reading it.
                fPid.setAccessible(false);
            }
        } catch (Exception e) {
            log.error("Could not determine pid for xcodebuild process.");
        }

        return cachedPid;
    }

    /**
     * Requires a live process and no earlier registration. The check uses the field, so a second
     * call fails even after the first monitor thread has ended. onTermination runs on the monitor
     * thread, at most once.
     */
    public synchronized void monitorTermination(Consumer<Integer> onTermination) {
        if (monitorThread != null) {
            throw new IllegalStateException("A callback for simulator automation monitor is already registered.");
        }

        if (!process.isAlive()) {
            throw new IllegalStateException("Will not start monitoring automation processes, since runner " +
                    "process is not alive.");
        }

        String monitorThreadName = "sim-aut-mon-" + this.udid;
        monitorThread = new Thread(() -> {
            while (true) {

                if (!process.isAlive()) {
                    // The runner's own exit is checked first and reported with getPid cast to int,
                    // which gives -1 when the pid is unknown.
                    onTermination.accept((int) this.getPid());
                    return;
                }

                for (int pid : pids) {
                    try {
                        // TODO we should use java 9 Process API
                        String response = CommandRunner.runMacCommand("ps -e -o pid= " + pid);
                        // If the pid is not found, we are going to see an empty response from the command above.
                        if (response.isEmpty()) {
                            // ps prints nothing for a pid that no longer exists. The first such
                            // pid is reported and the thread ends.
                            onTermination.accept(pid);
                            return;
                        }
                    } catch (Exception e) {
                        // runMacCommand may throw IOException without declaring it
                        if (!(e instanceof IOException)) {
                            // Any exception other than IOException propagates and ends the monitor
                            // thread without calling onTermination.
                            throw e;
                        }
                        // An IOException leaves that pid's state unknown for this round, and the
                        // loop moves on.
                        log.warn("Failed to check process state for " + pid);
                    }
                }

                try {
                    // TODO Why sleep 100ms?
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt from close ends the thread here without a callback.
                    Thread.currentThread().interrupt();
                    log.warn("Interrupted, exiting.", e);
                    return;
                }
            }
        }, monitorThreadName);

        monitorThread.start();
    }

    /**
     * Synchronized with monitorTermination, so a monitor cannot be registered halfway through
     * teardown.
     */
    public synchronized void close() {
        if (closed.isPresent()) {
            return;
        }

        if (this.process != null && this.process.isAlive()) {
            log.info("Killing runner process for simulator " + this.udid);
            process.destroyForcibly();
        }

        for (int pid : pids) {
            int currentPid = -1;
            try {
                currentPid = pid;
                // Every listed pid is sent kill -9, even one that has already exited. A failure is
                // only logged, so the remaining pids are still tried.
                CommandRunner.runMacCommand("kill -9 " + currentPid);
            } catch (Exception e) {
                log.warn("Could not kill process with pid: " + currentPid);
            }
        }

        if (monitorThread != null && monitorThread.isAlive()) {
            // The interrupt comes after the kills, so the monitor may already have seen a process
            // vanish and called onTermination.
            monitorThread.interrupt();
        }
        closed.set(true);
    }
}
