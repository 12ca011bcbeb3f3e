package com.torlelin.utils;

import com.torlelin.logging.AbstractLambdaLogger;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.torlelin.utils.concurrent.Timeout;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Picks one runner per process on first use: macOS gets the colon-separated PATH and "adb",
 * anything else gets the Windows variant.
 */
public abstract class ProcessRunner {
    public static final Timeout defaultTimeout = Timeout.ofSeconds(10);
    private static Lazy<ProcessRunner> instance = Lazy.of(() -> OperatingSystemUtil.isOsx() ?
            new OsxProcessRunner() :
            new WindowsProcessRunner());
    /**
     * Resolved against the working directory when the runner is built, so changing "user.dir"
     * later does not move these paths.
     */
    private final File binDir = new File(System.getProperty("user.dir"), "bin");
    private final File adbFile = new File(binDir, "adb");
    final AbstractLambdaLogger logger = AbstractLambdaLogger.getLogger(AdbRunner.class);
    /**
     * Overwritten by every runWithTimeout or runCapturingOutput call; readStreams falls back to it
     * when no session is given.
     */
    private Timeout timeout = Timeout.ofDays(365);

    public static ProcessRunner getInstance() {
        return instance.get();
    }

    public File getAdbFile() {
        return adbFile;
    }

    /**
     * The adb executable is resolved inside the "adb" folder, e.g. bin/adb/adb.exe on Windows.
     */
    public String getAdbPath() {
        return new File(adbFile, getAdbName()).getAbsolutePath();
    }

    public File getBinDir() {
        return binDir;
    }

    /**
     * Returns null when the process finished in time, otherwise the TimeoutException or start/wait
     * failure; it never throws.
     */
    public Exception runWithTimeout(ProcessBuilder builder,
                                    Timeout timeout) {
        MutableObject<Process> processHolder = new MutableObject<>();
        Exception fail = runInternal(builder, timeout, processHolder);
        return fail;
    }

    /**
     * Output is read only after the process has exited or timed out, so a process that fills its
     * pipe before exiting can block until the timeout.
     */
    public SnapshotBuffer runCapturingOutput(ProcessBuilder builder,
                                             StreamType streamType,
                                             Timeout timeout) {
        MutableObject<Process> procRef = new MutableObject(null);
        Exception fail = runInternal(builder, timeout, procRef);
        return fail == null ?
                collectOutput(procRef.getValue(), streamType, builder) :
                null;
    }

    /**
     * Reading and result delivery run on the task executor; on a start failure the session
     * receives an ExceptionResult and null is returned.
     */
    public Process startProcess(ProcessBuilder builder,
                                StreamType streamType,
                                ProcessSession session) {
        Process proc = null;
        try {
            proc = builder.start();
            TaskExecutor.getInstance().submit(
                    commandLine(builder),
                    new ProcessTask(this, proc, streamType, builder, session));
            // Stored after submission so that terminate can destroy the process.
            session.process.set(proc);
        } catch (Exception e) {
            session.handleResult(new ExceptionResult(e));
        }
        return proc;
    }

    public SnapshotBuffer collectOutput(Process process,
                                        StreamType streamType,
                                        ProcessBuilder builder) {
        return readStreams(process, streamType, builder, null);
    }

    public static String commandLine(ProcessBuilder builder) {
        return Joiner.on(' ').join(builder.command());
    }

    protected abstract String getAdbName();

    protected abstract void appendPathEntry(StringBuilder sb, String path);

    /**
     * Unlike the other entry points, this one adds the adb folders to PATH and returns null on
     * failure instead of an exception.
     */
    protected Process startQuietly(ProcessBuilder builder) {
        try {
            addAdbToPath(builder);
            return builder.start();
        } catch (IOException ioe) {
            logger.errorLazy(() -> "Could not run " + commandLine(builder), ioe);
            return null;
        }
    }

    /**
     * A null timeout waits without limit. On timeout the process is left running and only a
     * TimeoutException is returned.
     */
    private Exception runInternal(ProcessBuilder builder, Timeout timeout,
                                  MutableObject<Process> procRef) {
        try {
            this.timeout = timeout;
            final Process process = builder.start();
            procRef.setValue(process);

            if (timeout == null) {
                process.waitFor();
                return null;
            }

            // Waits up to the timeout, e.g. 10 s from defaultTimeout means 10000 ms.
            boolean isFinished = process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);
            if (isFinished) {
                return null;
            } else {
                String msg = "Process " + commandLine(builder) +
                        " has not finished in " + timeout;
                logger.error(msg);
                return new TimeoutException(msg);
            }
        } catch (Exception e) {
            logger.debugLazy(
                    () -> "An exception occurred while running " +
                            commandLine(builder));
            return e;
        }
    }

    static BoundedByteBuffer newBuffer() {
        return new BoundedByteBuffer(131072);
    }

    static BoundedByteBuffer newBufferOfSize(int size) {
        return new BoundedByteBuffer(size);
    }

    /**
     * Pumps the selected streams into one shared buffer, so stdout and stderr bytes interleave in
     * arrival order. Only the stdout reader is awaited; stderr alone returns right away with
     * whatever has been read so far.
     */
    final SnapshotBuffer readStreams(Process process,
                                     StreamType streamType,
                                     ProcessBuilder builder, ProcessSession session) {
        final String cmdLine = commandLine(builder);
        final List<InputStream> streams = new ArrayList<>(2);
        // A session keeps its own buffer so its predicate or file sink sees the bytes as they
        // arrive.
        BoundedByteBuffer buffer = session == null ? newBuffer() : session.buffer;

        try {
            Future<?> stdoutFuture = null;
            if (streamType.includes(StreamType.STDOUT)) {
                stdoutFuture = submitStreamReader(process.getInputStream(),
                        buffer, "stdout", cmdLine, process);
                streams.add(process.getInputStream());
            }

            if (streamType.includes(StreamType.STDERR)) {
                // A stderr failure is logged and skipped so stdout reading still goes on.
                Lambdas.runHandled(() -> {
                    submitStreamReader(
                            process.getErrorStream(), buffer,
                            "stderr", cmdLine, process);
                    streams.add(process.getErrorStream());
                }, ioe -> {
                    logger.errorLazy(
                            () -> "Reading stderr stream of " + cmdLine + " has caused an exception",
                            ioe);
                });
            }

            if (stdoutFuture != null) {
                // Published so terminate can close the streams while the read is still in
                // progress.
                if (session != null) {
                    session.streams.set(streams);
                }
                boolean isRetry;
                do {
                    // Make sure zero never gets passed-in
                    Timeout waitTimeout = Lambdas.getOrRecover(() -> session.waitTimeout.get(),
                            e -> timeout);
                    long timeoutMs = waitTimeout == null ? Long.MAX_VALUE :
                            Math.max(waitTimeout.toMillis(), 1L);
                    isRetry = false;
                    try {
                        stdoutFuture.get(timeoutMs, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException te) {
                        // Without a session a timed-out wait ends the read; with one it retries
                        // until the session stops.
                        isRetry = session == null ? false :
                                session.shouldRetryRead();
                    } catch (ExecutionException ee) {
                        logger.errorLazy(
                                () -> "Reading stdout stream of " + cmdLine + " has caused an exception",
                                ee);
                    }
                } while (isRetry);
            }
        } catch (InterruptedException ie) {
            logger.errorLazy(() -> cmdLine + " has been interrupted", ie);
        } finally {
            // Closing the streams also makes pumps still blocked in read fail and end.
            closeStreams(streams, logger);
        }
        // Taken after closing, so it holds everything pumped up to this point.
        return buffer.snapshot();
    }

    static void closeStreams(Iterable<InputStream> streams, AbstractLambdaLogger
            logger) {
        if (streams != null) {
            for (InputStream stream : streams) {
                CommonFuncs.closeQuietly(stream, logger);
            }
        }
    }

    private Future<?> submitStreamReader(InputStream in,
                                         BoundedByteBuffer buffer,
                                         String desc,
                                         String cmdLine, Process process) {
        return TaskExecutor.getInstance().submit(
                desc + " of " + cmdLine,
                new StreamPump(this, in, buffer, process));
    }

    /**
     * Appends the adb and bin folders to whichever key matches PATH in any case, e.g. "Path" on
     * Windows. If there is no such key, nothing is added.
     */
    private void addAdbToPath(ProcessBuilder builder) {
        for (Map.Entry<String, String> entry : builder.environment().entrySet()) {
            if ("PATH".equalsIgnoreCase(entry.getKey())) {
                StringBuilder sb = new StringBuilder(entry.getValue());
                appendPathEntry(sb, adbFile.getAbsolutePath());
                appendPathEntry(sb, binDir.getAbsolutePath());
                entry.setValue(sb.toString());
            }
        }
    }
}
