/*
 * Tracks one device's screen orientation for a minicap session and passes each change on to
 * registered listeners, while subclasses supply the screen size and the way a poller is created.
 * The constructor records an initial size and orientation pair, swapping width and height for
 * landscape. onOrientationChanged stores the new value in the shared currentOrientation and
 * notifies a snapshot of the listener set with 0 for portrait or 1 for landscape. Adding a
 * listener after disconnect calls createPoller, and removing the last listener disconnects.
 * Helpers build adb "shell source" commands and extract the values from "key=value" matches in
 * command output.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.Orientation;
import com.torlelin.device.ValueChangeListener;
import com.torlelin.utils.Lambdas;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.concurrent.Disconnectable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.apache.commons.lang3.tuple.Pair;

abstract class ClientRegistryFactory
        implements ScreenConfigurable, Disconnectable {

    /**
     * Capture timeout from the owner's config, converted to milliseconds once at construction.
     */
    protected final long delay;

    /**
     * Synchronized set; every compound step (copy, add-and-check, remove-and-check, toString)
     * locks on the set itself so no other thread changes it midway.
     */
    protected final Set<ValueChangeListener> listeners;

    /**
     * False until disconnect sets it; nothing in this class sets it back, and isRunning reports
     * its negation.
     */
    private final AtomicBoolean stopped;
    private final DelayedStopTimer stopTimer;
    /**
     * Starts as AUTO_ROTATE and keeps that value until an initial pair or an orientation change
     * replaces it.
     */
    private final AtomicReference<Orientation> currentOrientation;

    private String initialScreenSize;
    private Orientation initialOrientation;

    final DeviceIds owner;

    /**
     * Example: "1080x1920" with LANDSCAPE is stored as "1920x1080"; if rotateScreenSize rejects
     * the format (null) or orientation is null, no initial pair is recorded.
     */
    ClientRegistryFactory(DeviceIds deviceIds, String screenSize, Orientation orientation) {
        owner = deviceIds;
        delay = owner.config.getCaptureTimeout().toMillis();

        listeners = Collections.synchronizedSet(new HashSet<>());
        stopped = new AtomicBoolean(false);
        stopTimer = new DelayedStopTimer();
        currentOrientation = new AtomicReference<>(Orientation.AUTO_ROTATE);
        if (screenSize != null) {
            if (orientation == Orientation.LANDSCAPE) {
                screenSize = DeviceIds.rotateScreenSize(screenSize);
            }
            if (screenSize != null && orientation != null) {
                setInitialOrientation(Pair.of(screenSize, orientation));
            }
        }
    }

    protected void onOrientationChanged(final Orientation orientation) {
        // Nulls and the current orientation are ignored, so no change is broadcast for it.
        if (orientation == null || orientation == currentOrientation.get()) {
            return;
        }

        DeviceIds.LOG.debugLazy(() -> "Orientation has changed to " + orientation);

        currentOrientation.set(orientation);

        // Listeners are called on a copy taken under the set's monitor, so callbacks run without
        // holding the lock and concurrent add or remove cannot disturb the iteration.
        Iterable<ValueChangeListener> broadcasterListeners =
                Lambdas.getOnMonitor(
                        listeners,
                        () -> new ArrayList<>(listeners)
                );

        // The new value is already stored at this point, so any orientation other than PORTRAIT or
        // LANDSCAPE, such as AUTO_ROTATE, becomes current but only logs a warning instead of
        // notifying listeners.
        switch (orientation) {
            case PORTRAIT:
                broadcasterListeners.forEach(e -> e.onValueChanged(0));
                break;
            case LANDSCAPE:
                broadcasterListeners.forEach(e -> e.onValueChanged(1));
                break;
            default:
                DeviceIds.LOG.warnLazy(() -> "Orientation " + orientation + " is neither portrait nor landscape");
                return;
        }

        DeviceIds.LOG.debugLazy(() ->
                "Ended post-actions of orientation change of device#" + owner.deviceId + " to " + orientation
        );
    }

    @Override
    public void disconnect() {
        DeviceIds.LOG.debugLazy(() ->
                "Monicap orientation poller of #" + owner.deviceId + " is being stopped");
        stopped.set(true);
    }

    @Override
    public boolean isRunning() {
        return !stopped.get();
    }


    @Override
    public Orientation getRotation() {
        DeviceIds.LOG.trace("MinicapOrientationPoller.getOrientation() called");
        return currentOrientation.get();
    }

    public Orientation getInitialOrientation() {
        return initialOrientation;
    }

    @Override
    public void addListener(ValueChangeListener listener) {
        // Set.add returns false for a listener already present, so a duplicate never calls
        // createPoller; the poller createPoller returns is not kept here.
        synchronized (listeners) {
            stopTimer.updateTime();
            // restart polling when a new listener arrives after the poller was stopped
            if (listeners.add(listener) && !isRunning()) {
                createPoller();
            }

        }
    }

    @Override
    public void removeListener(final ValueChangeListener listener) {
        // True only when the listener was present and the set is now empty; only that case
        // disconnects.
        boolean noMoreValueChangeListeners = Lambdas.getOnMonitor(listeners,
                () -> {
                    if (!listeners.remove(listener)) {
                        return false;
                    }
                    return listeners.isEmpty();
                });
        if (noMoreValueChangeListeners) {
            disconnect();
        } else {
            DeviceIds.LOG.warnLazy(() -> "Something wrong occurred in deleting minicap-rotation listener " +
                    listener + " from " + Lambdas.getOnMonitor(listeners, listeners::toString));
        }
    }

    @Override
    public abstract String getScreenSize();

    protected abstract ClientRegistryFactory createPoller();

    protected abstract String getClassName();

    /**
     * Builds "adb -s <deviceId> shell source <scriptName>" with the registry's adb path.
     */
    protected ProcessBuilder sourceCommand(String scriptName) {
        return new ProcessBuilder(MinicapRegistry.processExecutor.getAdbPath(), "-s", owner.deviceId, "shell",
                "source",
                scriptName
        );
    }

    /**
     * The two parts are joined without a separator, so fullDir must end with "/"; for example
     * "/data/local/tmp/minicap-devel/" + "curdisp.sh".
     */
    protected ProcessBuilder sourceCommand(String fullDir, String scriptName) {
        return sourceCommand(fullDir + scriptName);
    }

    /**
     * Each match is split on "="; "size=1080x1920" yields "1080x1920", and repeated values
     * collapse in the set. No match gives an empty set, and any match that does not split into
     * exactly two parts discards everything collected and returns an empty set.
     */
    protected Set<String> grep(MinicapPattern pattern, String str) {
        final Matcher matcher = pattern.getPattern().matcher(str);
        if (!matcher.find()) {
            return Collections.emptySet();
        } else {
            Set<String> sizes = new HashSet<>();
            while (true) {
                String recognizedScreenSize = matcher.group();
                String[] tokens = recognizedScreenSize.split("=");
                if (tokens.length == 2) {
                    sizes.add(tokens[1]);
                } else {
                    DeviceIds.LOG.warnLazy(() -> "grep " + pattern.getPattern() + " over '" + str +
                            "' has yielded a result in a wrong format: " + recognizedScreenSize);
                    return Collections.emptySet();
                }

                if (!matcher.find()) {
                    break;
                }
            }
            return sizes;
        }
    }

    protected String singleValue(Set<String> values) {
        return CommonFuncs.singleElement(values);
    }

    /**
     * A null pair is ignored; otherwise the initial orientation also becomes the current
     * orientation.
     */
    protected final void setInitialOrientation(Pair<String, Orientation> pair) {
        if (pair != null) {
            initialScreenSize = pair.getLeft();
            currentOrientation.set(initialOrientation = pair.getRight());
            DeviceIds.LOG.debugLazy(() -> "Setting initial_orientation=" + initialOrientation
                    + " of " + getClassName() + '#' + owner.deviceId);
        }
    }

    /**
     * Null unless both the size and the orientation have been recorded.
     */
    protected final Pair<String, Orientation> getInitialPair() {
        return initialScreenSize == null || initialOrientation == null ? null :
                Pair.of(initialScreenSize, initialOrientation);
    }
}
