package com.torlelin.utils;

import com.torlelin.logging.AbstractLambdaLogger;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Utility class for running `adb` commands.
 * This class abstracts the differences between running `adb` in Windows vs UNIX systems.
 * In Windows, the command runs in Cygwin's bash shell, whereas in UNIX the system bash is used.
 */
public abstract class AdbRunner {
    /**
     * Lazily created without synchronization, so concurrent first calls may build two instances;
     * any non-Mac platform gets the Windows runner.
     */
    private static AdbRunner instance = null;
    private final File adbFile = new File(new File(System.getProperty("user.dir"), "bin"), "adb");
    private AbstractLambdaLogger logger = null;

    /**
     * Gets the single instance of {@link AdbRunner}.
     * @return An instance of {@link AdbRunner}
     */
    public static AdbRunner getInstance() {
        if (instance == null)
            instance = OperatingSystemUtil.isOsx() ? new UnixAdbRunner() : new WindowsAdbRunner();

        return instance;
    }

    /**
     * Provides the path to the `adb` file.
     * @return The `adb` file path.
     */
    public String getAdbPath() {
        return new File(adbFile, getExecutableName()).getAbsolutePath();
    }

    /**
     * Runs `adb` and returns the result of `adb` as a String.
     * @param process The `adb` process.
     * @param os Defines the stream we read `adb` output from.
     * @param command The command the process has been created for.
     * @return The command output.
     */
    public String runAndCollect(Process process, OutputStreamSelection os, ProcessBuilder command) {
        ByteArrayBuffer buff = new ByteArrayBuffer(4000);
        Future<?> stdOutDrainer = null;
        Future<?> stdErrDrainer;
        String cmd = command.command().toString();

        try {
            if (os.includesStream(OutputStreamSelection.STDOUT)) {
                stdOutDrainer = drainStream(process.getInputStream(), buff, "stdout", cmd);
            }

            if (os.includesStream(OutputStreamSelection.STDERR)) {
                stdErrDrainer = drainStream(process.getErrorStream(), buff, "stderr", cmd);
                try {
                    // Stderr is joined before stdout so both drainers run while waiting; an
                    // interruption abandons the rest and returns whatever was collected.
                    stdErrDrainer.get();
                } catch (ExecutionException e) {
                    getLogger().errorLazy(() -> "Reading stderr stream of " + cmd + " has caused an exception", e);
                }
            }

            if (stdOutDrainer != null) {
                try {
                    stdOutDrainer.get();
                } catch (ExecutionException e) {
                    getLogger().errorLazy(() -> "Reading stdout stream of " + cmd + " has caused an exception", e);
                }
            }
            process.waitFor();
        } catch (InterruptedException e) {
            getLogger().errorLazy(() -> cmd + " has been interrupted", e);
        }

        return new String(buff.toByteArray());
    }

    /**
     * Starts a new `adb` process.
     * @param command The command the process will be created to run.
     * @return The `adb` process instance.
     */
    public abstract Process startProcess(ProcessBuilder command);

    /**
     * Gets the `adb` executable name.
     * @return The `adb` executable name.
     */
    protected abstract String getExecutableName();

    /**
     * Gets the logger used by this class.
     * @return An instance of {@link AbstractLambdaLogger}.
     */
    protected AbstractLambdaLogger getLogger() {
        if (logger == null)
            logger = AbstractLambdaLogger.getLogger(AdbRunner.class);

        return logger;
    }

    /**
     * Prepends the command with a wrapper.
     * On UNIX, bash is used as the wrapper.
     * In Windows, the command runs in Cygwin's bash shell.
     * @param command The builder whose command gets wrapped.
     * @param wrapper The wrapper executable.
     */
    protected void prependWrapper(ProcessBuilder command, String wrapper) {
        List<String> adbCommand = command.command();
        List<String> newCommand = new ArrayList<>(adbCommand.size() + 3);
        newCommand.add(wrapper);
        newCommand.add("-f");
        newCommand.addAll(adbCommand);
        command.command(newCommand);
    }

    /**
     * Returns null when the process cannot start, so callers must check before use.
     */
    protected Process startQuietly(ProcessBuilder command) {
        Process process = null;

        try {
            process = command.start();
        } catch (IOException e) {
            getLogger().errorLazy(() -> "Could not run " + command.command(), e);
        }

        return process;
    }

    private Future<?> drainStream(InputStream is, ByteArrayBuffer buff, String stream, String cmd) {
        return TaskExecutor.getInstance().submit(stream + " of " + cmd, new StreamDrainer(this, is, buff));
    }
}
