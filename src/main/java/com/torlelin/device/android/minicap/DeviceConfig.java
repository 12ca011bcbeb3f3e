/*
 * Keeps a started minicap process session watched on a background task until it ends. awaitResult
 * installs a predicate that drops buffered output and accepts, then waits repeatedly, terminating
 * the session once the client stops running. The loop ends on the first result other than
 * ACCEPTED, and the client is disconnected on every exit path.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.BoundedByteBuffer;
import com.torlelin.utils.ProcessResult;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.ProcessSession;
import com.torlelin.utils.ResultType;
import com.torlelin.utils.concurrent.Timeout;

import java.util.concurrent.Callable;

class DeviceConfig implements Callable<ProcessResult> {

    final ProcessSession session;
    final MinicapClient client;
    final ProcessBuilder builder;
    final DeviceIds owner;

    DeviceConfig(DeviceIds deviceIds, ProcessSession session, MinicapClient minicapClient,
                 ProcessBuilder builder) {
        owner = deviceIds;
        this.session = session;
        client = minicapClient;
        this.builder = builder;
    }

    public ProcessResult awaitResult() {
        ProcessResult result;
        try {
            // Every check discards what has been buffered and reports acceptance, so waits that
            // see output come back ACCEPTED and the loop goes on instead of buffering the process
            // output.
            session.setResultPredicate((BoundedByteBuffer x) -> {
                x.discardAll();
                return true;
            });
            // A stopped client gets its session terminated after each wait; the loop ends on the
            // first non-ACCEPTED result.
            for (result = null;; ) {
                result = session.waitForResult(Timeout.of(5), Timeout.ofDays(366));
                if (!client.isRunning()) {
                    session.terminate();
                }
                if (result.getType() != ResultType.ACCEPTED) {
                    break;
                }
            }
            DeviceIds.LOG.debug("Result of ", ProcessRunner.commandLine(builder), " is (@) ", result);
        } finally {
            // Runs even when waiting throws, so the client is disconnected whether the session
            // ended normally or not.
            client.disconnect();
        }
        return result;
    }

    @Override
    public ProcessResult call()  {
        return awaitResult();
    }
}
