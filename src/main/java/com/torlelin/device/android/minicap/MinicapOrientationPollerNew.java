/*
 * Tracks the device's orientation for minicap in one of two modes, chosen in startPolling. If
 * displaysize.sh can be read through runShell, an OrientationPollTask is scheduled every 250 ms.
 * Otherwise monitor_orientation.sh is started and its header is read through
 * OrientationHeaderPredicate. Its P/L output is then followed by OutputTimeoutPredicate on a
 * background task. When that session ends, the script is killed on the device and polling restarts
 * with a higher run number while the base poller runs. The running flag is shared with the
 * predicates and the poll task. A MinicapOrientationPollerOld is built as a fallback source of
 * screen size.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.Orientation.LANDSCAPE;
import static com.torlelin.device.Orientation.PORTRAIT;
import static com.torlelin.device.android.minicap.DeviceIds.LOG;
import static com.torlelin.device.android.minicap.MinicapPattern.CUR_DISPLAY_SIZE;
import static com.torlelin.device.android.minicap.MinicapPattern.INIT_DISPLAY_SIZE;
import static com.torlelin.device.android.minicap.MinicapPattern.MONITOR_ORIENTATION_BEGINNING;
import static com.torlelin.device.android.minicap.MinicapRegistry.processExecutor;
import static com.torlelin.device.android.minicap.MinicapRegistry.runShell;
import static com.torlelin.utils.CommonFuncs.coalesceLazy;
import static com.torlelin.utils.StreamType.BOTH;
import static com.torlelin.utils.StreamType.STDOUT;
import static com.torlelin.utils.ProcessRunner.commandLine;
import static com.torlelin.utils.ResultType.ACCEPTED;
import com.torlelin.utils.concurrent.TaskExecutor;

import com.torlelin.device.Orientation;
import com.torlelin.device.android.CommandRunner;
import com.torlelin.utils.ProcessResult;
import com.torlelin.utils.ProcessSession;
import com.torlelin.utils.SnapshotBuffer;
import com.torlelin.utils.concurrent.Timeout;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Polls the device orientation either by periodically reading the display size (when it can be read directly)
 * or by running the on-device {@code monitor_orientation.sh} script and following its output.
 */
class MinicapOrientationPollerNew extends ClientRegistryFactory {
    /**
     * Passed verbatim to the monitor script and also parsed locally: 0.250 s rounds to 250 ms.
     */
    private static final String POLL_INTERVAL_SECONDS = "0.250";
    private static final byte PORTRAIT_CODE = 'P';
    private static final byte LANDSCAPE_CODE = 'L';
    private static final String MONITOR_SCRIPT_NAME = "monitor_orientation.sh";
        
    private final long monitorIntervalMillis = Math.round(Double.parseDouble(POLL_INTERVAL_SECONDS) * 1000);
    private final String scriptDir, displaySizeScript;   
    private final MinicapOrientationPollerOld oldPoller;
    final DeviceIds device;
    /**
     * Passed as the first wait argument in continuePolling while the monitor output is followed.
     */
    private final Timeout rateLimiter = Timeout.of(50);
    /**
     * Set true once a polling mode starts. OutputTimeoutPredicate and OrientationPollTask clear it
     * when output stops or looks wrong.
     */
    final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Replaced on every startPolling by the registry's resolveDevice, so restarts use a freshly
     * resolved runner.
     */
    private CommandRunner deviceInfo;

    MinicapOrientationPollerNew(final DeviceIds device, final ProcessBuilder initialAdbCall, final String scriptsDir,
            String initialScreenSize, Orientation initialOrientation, int runId, CommandRunner deviceInfo) {
        super(device, initialScreenSize, initialOrientation);
        this.device = device;
        this.deviceInfo = deviceInfo;
        scriptDir = scriptsDir;
        displaySizeScript = scriptDir + "/displaysize.sh";
        // When no size is supplied it is read now. oldPoller is still null at this point, so the
        // script fallback cannot use it and yields null on failure.
        if (null == initialScreenSize) {
            final Pair<String, Orientation> data = readDisplaySize();
            // This is called even when data is null, before the old poller exists.
            setInitialOrientation(data);
            if (data != null) {
                initialScreenSize = data.getLeft();
                initialOrientation = data.getRight();
            }
        }

        // The old poller gets the size and orientation just read, or the caller's values if
        // reading failed.
        oldPoller = new MinicapOrientationPollerOld(device, initialAdbCall, scriptDir, initialScreenSize, initialOrientation, deviceInfo);
        // If neither polling mode can start, the base poller is disconnected straight away.
        if (!startPollerProcess(Integer.toString(runId))) {
            disconnect();
        }
    }

    public MinicapOrientationPollerOld getOldPoller() {
    	return oldPoller;
    }

    @Override
    public boolean isRunning() {
        // Both the monitoring flag and the base poller must be running.
        return running.get() && super.isRunning();
    }

    /**
     * Running state of the base poller, regardless of whether the orientation monitoring is active.
     */
    boolean isBaseRunning() {
        return super.isRunning();
    }

    @Override
    public String getScreenSize() {
        // Each call re-reads the device unless a cached initial pair exists.
        final Pair<String, Orientation> data = readDisplaySize();
        return null == data ? null : data.getLeft();
    }

    private Pair<String, Orientation> readDisplaySize() {
        // Prefers the cached initial pair; the script read is passed as a method reference so it
        // can be evaluated only when needed.
        return coalesceLazy(getInitialPair(), this::readDisplaySizeFromScript);
    }

    /**
     * Parses the output of the {@code displaysize.sh} script into the current screen size and orientation.
     */
    private Pair<String, Orientation> parseDisplaySize(final String output) {
        // Null or empty output yields null.
        if (StringUtils.isNotEmpty(output)) {
            final Set<String> currentMatches = grep(CUR_DISPLAY_SIZE, output);
            final Set<String> initMatches = grep(INIT_DISPLAY_SIZE, output);
            // Both patterns must match: the current size gives the answer and the initial sizes
            // decide the orientation.
            if (!currentMatches.isEmpty() && !initMatches.isEmpty()) {
                if (currentMatches.size() == 1) {
                    final String currentMatch = singleValue(currentMatches);
                    // Example: initial 1080x1920 with current 1920x1080 gives LANDSCAPE; current
                    // 1080x1920 gives PORTRAIT.
                    final Orientation orientation = initMatches.contains(currentMatch) ? PORTRAIT : LANDSCAPE;
                    return Pair.of(currentMatch, orientation);
                }
                // More than one current size is ambiguous, so it is logged and the method falls
                // through to null.
                LOG.warnLazy(() -> "There are " + currentMatches.size() + " current display sizes for device " + device.deviceId + ": "
                        + Joiner.on(", ").join(currentMatches));
            }
            else {
                LOG.info(output, " does not contain either ", CUR_DISPLAY_SIZE.getPattern().pattern(), " or " + INIT_DISPLAY_SIZE.getPattern().pattern());
            }
        }
        return null;
    }

    private Pair<String, Orientation> readDisplaySizeFromScript() {
        /**
         * running the {@code displaysize.sh} script on the device and retrieves the screen size and orientation.
         */
        ProcessBuilder builder = null;
        try {
            // Tries runShell first and only starts the script as a local process, capturing
            // stdout, when runShell returns null.
            String displaySize = runShell(deviceInfo, new String[] { "sh", "-f", displaySizeScript });
            if (displaySize == null) {
                builder = sourceCommand(displaySizeScript);
                final SnapshotBuffer snapshot = processExecutor.runCapturingOutput(builder, STDOUT, device.timeout);
                displaySize = snapshot.toString();
            }
            final Pair<String, Orientation> data = parseDisplaySize(displaySize);
            if (null != data) {
                return data;
            }
        }
        catch (final RuntimeException e) {
            LOG.error(e, commandLine(builder), " caused an io-exception");
        }
        // When parsing fails or throws, the old poller's size is used with the current rotation;
        // during construction oldPoller is null, so this returns null.
        return null == oldPoller ? null : Pair.of(oldPoller.getScreenSize(), getRotation());
    }

    /**
     * Used by {@link #startPolling(ProcessBuilder, boolean, String, int) startPolling} and by {@link OrientationPollTask}.
     */
    Pair<String, Orientation> readDisplaySizeFromDevice(final boolean isPoll) {
        // Poll calls prefix LOG_LEVEL=DEBUG to the script command; otherwise the arguments are the
        // same.
        final String commandArgs[] = isPoll
                ? new String[] { "LOG_LEVEL=DEBUG", "sh", "-f", displaySizeScript }
                : new String[] { "sh", "-f", displaySizeScript };
        final String sizeLine = runShell(deviceInfo, commandArgs);
        return parseDisplaySize(sizeLine);
    }

    @Override
    protected ClientRegistryFactory createPoller() {
        // Restarts through the factory use "?" as the run id in task names.
        return startPollerProcess("?") ? this : null;
    }

    /**
     * Builds the {@code monitor_orientation.sh} command (poll interval and, if known, the initial screen size)
     * and starts polling with it.
     */
    private boolean startPollerProcess(final String runId) {
        // The command line becomes the monitor script, the poll interval and, when a size is
        // cached, an argument such as init=1080x1920.
        final ProcessBuilder builder = sourceCommand(scriptDir, "/" + MONITOR_SCRIPT_NAME);
        builder.command().add(POLL_INTERVAL_SECONDS);
        final Pair<String, Orientation> cachedData = getInitialPair();
        if (null != cachedData) {
            builder.command().add("init=" + cachedData.getLeft());
        }
        return startPolling(builder, /* isAsync= */true, runId, /*run #*/0);
    }

    final boolean startPolling(final ProcessBuilder builder, final boolean isAsync, final String runId, final int run) {
        // Example: runId "3" on run 2 names the task "Orientaion poller of <deviceId>#3.2"; run 0
        // adds no suffix.
        final StringBuilder taskName = new StringBuilder("Orientaion poller of ");
        taskName.append(device.deviceId).append('#').append(runId);
        if (run > 0) {
            taskName.append('.').append(run);
        }
        deviceInfo = device.registry.resolveDevice(device.deviceId, deviceInfo);
        // If the size can be read directly, the periodic task is used and the monitor script is
        // never started. The builder is kept only so the task can restart polling.
        if (readDisplaySizeFromDevice(/* debug= */false) != null) {
            running.set(true);
            TaskExecutor.getInstance().scheduleWithFixedDelay("UiAutomator_" + taskName, new OrientationPollTask(this, builder, runId, run),
                    monitorIntervalMillis, monitorIntervalMillis, TimeUnit.MILLISECONDS);   // OrientationPollTask runs every monitorIntervalMillis
            return true;
        }
        // Otherwise run the monitor script and follow its output
        final var nextLine = new AtomicReference<String>(null);
        // The monitor script is started with both streams captured. The session ends when the
        // header predicate accepts the first non-header output.
        final var session = new ProcessSession();
        session.setResultPredicate(new OrientationHeaderPredicate(this, nextLine));
        processExecutor.startProcess(builder, BOTH, session);
        final ProcessResult result = session.waitForResult(Timeout.of(10), device.timeout);
        String line = nextLine.get();
        // A session that was not accepted, or that captured no line, means the monitor could not
        // start.
        if (result.getType() != ACCEPTED || line == null) {
            return false;
        }
        final Matcher beginningMatcher = MONITOR_ORIENTATION_BEGINNING.getPattern().matcher(line);
        String header;
        // Group 1 of the beginning pattern is the header value later passed to killProcess to stop
        // this script on the device.
        if (!beginningMatcher.find() || (header = beginningMatcher.group(1)) == null) {
            return false;
        }
        running.set(true);

 		// Only the first start is asynchronous. Restarts from continuePolling or
 		// OrientationPollTask run on the calling thread and rename it.
 		if (isAsync) {
            TaskExecutor.getInstance().submit(taskName.toString(), () -> continuePolling(builder, session, header, runId, run));
        }
        else {
            Thread.currentThread().setName(taskName.toString());  
            continuePolling(builder, session, header, runId, run);
        }
        return true;
     
    }

    private void continuePolling(final ProcessBuilder builder, final ProcessSession session, final String header, final String runId, final int run) {
        // Swaps in the output follower, which reports P/L changes and accepts once monitoring
        // stops, output goes silent or an unexpected byte arrives.
        session.setResultPredicate(new OutputTimeoutPredicate(this, builder));
        // Blocks until that predicate accepts or the 365-second limit passes, then continues to
        // stop the script.
        session.waitForResult(rateLimiter, Timeout.ofSeconds(365));
        // The device-side script is killed before any restart, so two monitors are not left
        // running for one device.
        device.registry.killProcess(header, device.deviceId, device.timeout, MONITOR_SCRIPT_NAME,
                deviceInfo);
        if (super.isRunning()) {
            // Each restart increments run, which extends the task name. Restarts continue for as
            // long as the base poller runs; a restart that fails to start ends the polling.
            if (!startPolling(builder, /* isAsync= */false, runId, run + 1)) {
                running.set(false);
                session.terminate();
            }
        }
        else {
            // The local session is terminated on final stop, as it is above when a restart fails.
            session.terminate();
        }

    }

    @Override
    protected String getClassName() {
        return "MinicapOrientationPollerNew";
    }
}
