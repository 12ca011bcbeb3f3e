package com.torlelin.device.android.minicap;

import com.torlelin.device.Orientation;
import com.torlelin.image.agent.InternalException;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Periodically reads the display size of the device and reports orientation changes to its
 * {@link MinicapOrientationPollerNew}.
 */
class OrientationPollTask implements Runnable {
    final ProcessBuilder builder;
    final String deviceKey;
    final int attempt;
    final MinicapOrientationPollerNew owner;

    OrientationPollTask(final MinicapOrientationPollerNew owner, final ProcessBuilder builder, final String deviceKey, final int attempt) {
        this.owner = owner;
        this.builder = builder;
        this.deviceKey = deviceKey;
        this.attempt = attempt;
    }

    /**
     * This is the actual main polling loop, it's is running in a thread being activated periodically.
     */
    @Override
    public void run() {
        // abort throws, so nothing after it runs once the poller has stopped.
        if (!owner.isRunning()) {
            abort();
        }
        final Pair<String, Orientation> data = owner.readDisplaySizeFromDevice(/* debug= */true);
        if (data == null) {
            // A failed read hands over to startPolling, which may switch to the monitor script.
            // This task then ends by throwing, which cancels its fixed-delay schedule.
            if (owner.isBaseRunning()) {
                owner.startPolling(builder, /* isAsync= */false, deviceKey, attempt + 1);
            }
            abort();
        }
        owner.onOrientationChanged(data.getRight());
    }

    private void abort() {
        owner.running.set(false);
        // The exception is the only way to end a scheduleWithFixedDelay task from inside.
        throw new InternalException(null, "Stop " + Thread.currentThread().getName(), InternalException.INTERNAL_ERROR);
    }
}
