package com.torlelin.utils;

import com.torlelin.logging.AbstractLambdaLogger;
import com.torlelin.utils.concurrent.Disconnectable;
import com.torlelin.utils.concurrent.Timeout;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Links a started process to a caller polling for a result. A result set by handleResult takes
 * priority over what the supplier produces.
 */
public class ProcessSession implements Disconnectable {
    private static final AbstractLambdaLogger logger =
            AbstractLambdaLogger.getLogger(ProcessSession.class);
    private final AtomicReference<Supplier<SnapshotBuffer>> resultSupplier =
            new AtomicReference<>(null);
    private final AtomicReference<ProcessResult> pendingResult =
            new AtomicReference<>(null);
    final BoundedByteBuffer buffer;
    private final AtomicReference<Long> pollIntervalMs =
    new AtomicReference<>(100L);
    final AtomicReference<Timeout> waitTimeout =
    new AtomicReference<>(Timeout.DEFAULT);
    final AtomicReference<File> outputFile = new AtomicReference<>();
    private final StartController runState = new StartController(true);
    final AtomicReference<List<InputStream>> streams = new AtomicReference<>();
    final AtomicReference<Process> process = new AtomicReference<>();

    public ProcessSession() {
        buffer = ProcessRunner.newBuffer();
    }

    public ProcessSession(int bufferSize) {
        buffer = ProcessRunner.newBufferOfSize(bufferSize);
    }

    public void setResultPredicate(Predicate<BoundedByteBuffer> predicate) {
        this.resultSupplier.set(new ConditionalSupplier(this, predicate));
    }

    /**
     * Returns a pending result, an accepted buffer, or after overallTimeout a TimeoutResult with
     * the output so far. The supplier runs at most once every perAttemptTimeout, and the wait
     * checks every 100 ms.
     */
    public ProcessResult waitForResult(Timeout perAttemptTimeout,
                                       Timeout overallTimeout) {
        runState.tryStart();
        // Also used by readStreams as the stdout wait per attempt.
        waitTimeout.set(perAttemptTimeout);
        Timeout elapsed = Timeout.now();
        Timeout lastPollTime = elapsed;
        while (!overallTimeout.hasElapsedSince(elapsed)) {
            if (pendingResult.get() != null) {
                return pendingResult.getAndSet(null);
            }

            if (waitTimeout.get().hasElapsedSince(lastPollTime) &&
                    resultSupplier.get() != null) {
                lastPollTime = Timeout.now();
                SnapshotBuffer buffer = resultSupplier.get().get();
                if (buffer != null) {
                    return new AcceptedResult(buffer);
                }
            }
            ThreadUtils.sleep(pollIntervalMs.get());
        }
        return new TimeoutResult(buffer.snapshot());
    }

    public void setFileSource(Callable<File> callable) {
        resultSupplier.set(new FileAppendSupplier(this, callable));
    }

    @Override
    public void disconnect() {
        runState.stop();
    }

    @Override
    public boolean isRunning() {
        return runState.isRunning();
    }

    /**
     * Any type other than ACCEPTED stops the session, and that also ends the retry loop in
     * readStreams.
     */
    void handleResult(ProcessResult result) {
        if (result.getType() == ResultType.END_OF_OUTPUT &&
                outputFile.get() != null) {
            resultSupplier.get();
            // With file output the end result carries the file instead of the in-memory snapshot.
            result = new EndOfOutputResult(outputFile.get());
        }
        pendingResult.set(result);
        if (result.getType() != ResultType.ACCEPTED) {
            disconnect();
        }
    }

    public void terminate() {
        ProcessRunner.closeStreams(streams.get(), logger);
        Lambdas.runHandled(
                () -> process.get().destroy(),
                ex -> logger.debugLazy(() -> "Failed to kill a process")
        );
    }

    /**
     * Lets readStreams keep waiting past a per-attempt timeout until the session is stopped.
     */
    final boolean shouldRetryRead() {
        return !runState.isStopped();
    }
}
