/*
 * Polls orientation by comparing the device's current display size with a remembered natural size.
 * When no such size is known, it runs the given adb command and parses a rotation angle instead.
 * createPoller schedules the instance as a fixed-delay Runnable, and each run reports the
 * orientation through onOrientationChanged. readScreenSize tries runShell and then falls back to a
 * local displaysize.sh process watched by OldPollerOutputPredicate. parseScreenSize updates the
 * shared lastDisplaySize and displaySizeFound state that decides which path is taken.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.Orientation.LANDSCAPE;
import static com.torlelin.device.Orientation.PORTRAIT;
import static com.torlelin.device.android.minicap.DeviceIds.LOG;
import static com.torlelin.device.android.minicap.MinicapPattern.CUR_DISPLAY_SIZE;
import static com.torlelin.device.android.minicap.MinicapPattern.DISPLAY_HEIGHT;
import static com.torlelin.device.android.minicap.MinicapPattern.DISPLAY_SIZE;
import static com.torlelin.device.android.minicap.MinicapPattern.DISPLAY_WIDTH;
import static com.torlelin.device.android.minicap.MinicapRegistry.processExecutor;
import static com.torlelin.device.android.minicap.MinicapRegistry.runShell;
import static com.torlelin.utils.StreamType.STDOUT;
import static com.torlelin.utils.ProcessRunner.commandLine;
import com.torlelin.utils.concurrent.TaskExecutor;

import com.torlelin.device.Orientation;
import com.torlelin.device.android.CommandRunner;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ProcessResult;
import com.torlelin.utils.ProcessSession;
import com.torlelin.utils.ResultType;
import com.torlelin.utils.SnapshotBuffer;
import com.torlelin.utils.concurrent.Timeout;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.apache.commons.lang3.tuple.Pair;

class MinicapOrientationPollerOld extends ClientRegistryFactory implements Runnable {
    private final String displaySizeScript;
    private final ProcessBuilder builder;
    final DeviceIds device;
    /**
     * This is the size treated as portrait. The first single DISPLAY_SIZE match sets it once, and
     * it is overwritten on every width/height parse.
     */
    private final AtomicReference<String> lastDisplaySize = new AtomicReference<>(null);
    /**
     * Once true, orientation comes from size comparison and no longer from the rotation command.
     */
    private final AtomicBoolean displaySizeFound = new AtomicBoolean(false);
    private final CommandRunner deviceInfo;

    MinicapOrientationPollerOld(final DeviceIds device, final ProcessBuilder builder, final String scriptsDir, final String screenSize,
            final Orientation orientation, final CommandRunner deviceInfo) {
        super(device, screenSize, orientation);
        this.device = device;
        this.builder = builder;
        displaySizeScript = scriptsDir + "/displaysize.sh";
        this.deviceInfo = deviceInfo;
        // The size must be read first, because parsing it sets displaySizeFound, which picks the
        // orientation source on the next line.
        final String initialScreenSize = readScreenSize();
        final Orientation initialOrientation = displaySizeFound.get() ? orientationFromSize(initialScreenSize) : readOrientation(builder);
        // The pair is cached only when the caller supplied no size; a supplied size keeps the base
        // class's initial values.
        if (screenSize == null) {
            setInitialOrientation(Pair.of(initialScreenSize, initialOrientation));
        }
    }

    @Override
    public void run() {
        // This ends a scheduled run by throwing a STOP_BY_USER InternalException once the base
        // poller stops.
        if (!isRunning()) {
            throw new InternalException(null, "Stopped by method setStopped()", InternalException.STOP_BY_USER);
        }
        final Orientation orientation = displaySizeFound.get() ? orientationFromSize(readScreenSize()) : readOrientation(builder);
        onOrientationChanged(orientation);
    }

    private Orientation orientationFromSize(final String screenSize) {
        // If either size is missing, it falls back to parsing the rotation angle.
        if (screenSize == null || lastDisplaySize.get() == null) {
            LOG.info(() -> "Could not read the current display size of device " + device.deviceId);
            return readOrientation(builder);
        }
        // Example: remembered 1080x1920 with current 1080x1920 gives PORTRAIT; any other current
        // string, such as 1920x1080, gives LANDSCAPE.
        return lastDisplaySize.get().contentEquals(screenSize) ? PORTRAIT : LANDSCAPE;
    }

    @Override
    public String getScreenSize() {
        // Order of preference: the cached initial size, then a live read when the natural size is
        // known, then the remembered size swapped for landscape.
        final Pair<String, Orientation> data = getInitialPair();
        if (data != null) {
            return data.getLeft();
        }
        if (displaySizeFound.get()) {
            return readScreenSize();
        }
        String screenSize = lastDisplaySize.get();
        if (screenSize != null && getRotation() == LANDSCAPE) {
            screenSize = DeviceIds.rotateScreenSize(screenSize);
        }
        return screenSize;
    }

    @Override
    protected ClientRegistryFactory createPoller() {
        return startPolling();
    }

    private ClientRegistryFactory startPolling() {
        // The inherited delay serves as both the initial delay and the gap between runs, in
        // milliseconds.
        TaskExecutor.getInstance().scheduleWithFixedDelay("MinicapOrientationPoller for device#" + device.deviceId, this, delay, delay,
                TimeUnit.MILLISECONDS);
        return this;
    }

    private Orientation readOrientation(final ProcessBuilder builder) {
        try {
            final SnapshotBuffer output = processExecutor.runCapturingOutput(builder, STDOUT, device.timeout);
            // No output means unknown orientation (null), not a default.
            if (output == null || output.isEmpty()) {
                return null;
            }
            final Matcher matcher = MinicapPattern.GET_ROTATION.getPattern().matcher(output.toString());
            String rotation;
            // Each match is tried in turn: 0 and 180 map to PORTRAIT, 90 and 270 to LANDSCAPE, and
            // any other angle is logged before the next match is tried.
            while (matcher.find() && (rotation = matcher.group(1)) != null) {
                if ("0".equals(rotation)) {
                    return PORTRAIT;
                }
                if ("90".equals(rotation)) {
                    return LANDSCAPE;
                }
                if ("180".equals(rotation)) {
                    LOG.debugLazy(() -> "Minicap returned orientation = 180 for device=" + device.deviceId + ", which is topsitorvy portrait. "
                            + "However, we consider it as a plain portrait.");
                    return PORTRAIT;
                }
                if ("270".equals(rotation)) {
                    LOG.debugLazy(() -> "Minicap returned orientation = 270 for device=" + device.deviceId + ", which is right landscape. "
                            + "However, we consider it as a plain landscape.");
                    return LANDSCAPE;
                }
                LOG.error("Minicap returned an unknown orientation = ", rotation, " for device=", device.deviceId);
            }
        }
        catch (final Exception e) {
            // Any failure running the command is logged and yields null.
            LOG.errorLazy(() -> "An error occurred while executing " + commandLine(builder), e);
        }
        return null;
    }

    private String readScreenSize() {
        String screenSizeInfo = runShell(deviceInfo, new String[] { "sh", "-f", displaySizeScript });
        if (screenSizeInfo != null) {
            final String screenSize = parseScreenSize(screenSizeInfo, true);
            if (screenSize != null) {
                return screenSize;
            }
        }
        // The fallback is a local process whose output is parsed as it arrives, without error
        // logs, until a size appears.
        final var builder = sourceCommand(displaySizeScript);
        final var result = new AtomicReference<String>(null);
        final var session = new ProcessSession();
        session.setResultPredicate(new OldPollerOutputPredicate(this, result));
        processExecutor.startProcess(builder, STDOUT, session);
        final ProcessResult r = session.waitForResult(Timeout.of(1), device.timeout);
        // The predicate is cleared so that output arriving after the wait is no longer parsed.
        session.setResultPredicate(null);
        // ACCEPTED means the predicate has already stored a parsed size. END_OF_OUTPUT means the
        // whole output is parsed once more, this time with logs.
        if (r.getType() == ResultType.ACCEPTED) {
            screenSizeInfo = result.get();
        }
        else if (r.getType() == ResultType.END_OF_OUTPUT) {
            screenSizeInfo = r.result.toString();
            return parseScreenSize(screenSizeInfo, true);
        }
        else if (r.getType() == ResultType.EXCEPTION) {
            // For EXCEPTION the result object carries the Throwable.
            LOG.errorLazy(() -> "Failed to retrieve dumpsys of window from device " + device.deviceId, (Throwable) r.result);
            screenSizeInfo = null;
        }
        else {
            LOG.errorLazy(() -> "Retrieving the screen size of device " + device.deviceId + " has not yielded a result within " + device.timeout);
            screenSizeInfo = null;
        }
        return screenSizeInfo;
    }

    /**
     * This runs the action only when the predicate holds and returns the predicate, so a caller
     * can act and answer in one expression.
     */
    boolean runIf(final boolean predicate, final Runnable action) {
        if (predicate) {
            action.run();
        }
        return predicate;
    }

    /**
     * CUR_DISPLAY_SIZE takes precedence. Width and height are combined only when no current size
     * matches. generateLogs only silences the "could not retrieve" error.
     */
    final String parseScreenSize(final String text, final boolean generateLogs) {
        // Try to match the current display size first, then the display width and height
        String screenSize = null;
        final Set<String> matches = grep(CUR_DISPLAY_SIZE, text);
        if (!matches.isEmpty()) {
            // The current size is returned even when DISPLAY_SIZE is missing or ambiguous; that
            // only affects the remembered natural size.
            screenSize = singleValue(matches);
            final Set<String> sizeMatches = grep(DISPLAY_SIZE, text);
            if (sizeMatches.isEmpty()) {
                LOG.warn("There is no entry of " + DISPLAY_SIZE.getPattern().pattern() + " in: " + text);
            }
            else if (sizeMatches.size() == 1) {
                // getAndSet makes only the first single DISPLAY_SIZE match set lastDisplaySize;
                // later matches leave it unchanged.
                if (!displaySizeFound.getAndSet(true)) {
                    lastDisplaySize.set(singleValue(sizeMatches));
                }
            }
            else {
                LOG.errorLazy(() -> "There are numerous matches for " + DISPLAY_SIZE.getPattern().pattern() + " in: " + text);
            }
            return screenSize;
        }

        final Set<String> widthMatches = grep(DISPLAY_WIDTH, text);
        final Set<String> heightMatches = grep(DISPLAY_HEIGHT, text);
        if (widthMatches.isEmpty() || heightMatches.isEmpty()) {
            if (generateLogs) {
                LOG.errorLazy(
                        () -> "Could not retrieve the display size of device " + device.deviceId + " from dumpsys: '" + text + '\'');
            }
        }
        else if (widthMatches.size() == 1 && heightMatches.size() == 1) {
            // Example: width 1080 and height 1920 give "1080x1920".
            screenSize = singleValue(widthMatches) + 'x' + singleValue(heightMatches);
        }
        else {
            LOG.errorLazy(() -> "There are numerous matches for display " + DISPLAY_WIDTH.getPattern().pattern() + " or/and "
                    + DISPLAY_HEIGHT.getPattern().pattern() + " in: " + text);
        }
        if (screenSize != null) {
            // On the width/height path the parsed size becomes the remembered size on every call.
            lastDisplaySize.set(screenSize);
        }
        return screenSize;
    }

    @Override
    protected String getClassName() {
        return "MinicapOrientationPollerOld";
    }
}
