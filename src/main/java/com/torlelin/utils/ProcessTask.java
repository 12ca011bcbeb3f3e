package com.torlelin.utils;

import java.util.concurrent.Callable;

/**
 * Executor task that reads a started process's output and reports the outcome to its session
 * exactly once.
 */
class ProcessTask implements Callable {
    final Process process;
    final StreamType streamType;
    final ProcessBuilder builder;
    final ProcessSession session;
    final ProcessRunner runner;

    ProcessTask(ProcessRunner runner,
                Process process,
                StreamType streamType,
                ProcessBuilder builder,
                ProcessSession session) {
        this.runner = runner;
        this.process = process;
        this.streamType = streamType;
        this.builder = builder;
        this.session = session;
    }

    public SnapshotBuffer execute() {
        try {
            SnapshotBuffer snapshot =
                    runner.readStreams(process, streamType, builder, session);
            // Reached only after stdout has been read to the end or the session has stopped.
            session.handleResult(new EndOfOutputResult(snapshot));
            return snapshot;
        } catch (Exception ex) {
            runner.logger.errorLazy(
                    () -> "An exception occurred while running " +
                            ProcessRunner.commandLine(builder),
                    ex);
            session.handleResult(new ExceptionResult(ex));
            return null;
        }
    }

    @Override
    public Object call() {
        return execute();
    }
}
