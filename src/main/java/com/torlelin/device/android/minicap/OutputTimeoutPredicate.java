/*
 * Follows the monitor script's output once polling has begun. Each output ending in P or L reports
 * the orientation, then resets the silence clock and clears the buffer. The wait is accepted when
 * the poller stops, when output is silent too long, or when output ends in another byte.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.DeviceIds.LOG;
import static com.torlelin.utils.ProcessRunner.commandLine;

import com.torlelin.device.Orientation;
import com.torlelin.utils.BoundedByteBuffer;

import java.util.function.Predicate;

class OutputTimeoutPredicate implements Predicate<BoundedByteBuffer> {
    final MinicapOrientationPollerNew owner;
    final ProcessBuilder builder;
    private final long TIMEOUT;
    private long lastOutputTime;

    OutputTimeoutPredicate(final MinicapOrientationPollerNew owner, final ProcessBuilder builder) {
        this.owner = owner;
        this.builder = builder;
        // The silence limit is a third of the device timeout: for example, 30000 ms gives 10000
        // ms.
        TIMEOUT = owner.device.timeout.toMillis() / 3;
        lastOutputTime = System.currentTimeMillis();
    }

    public boolean checkOutput(final BoundedByteBuffer stdout) {
        if (!owner.isRunning()) {
            // Accepting here lets continuePolling kill the script once the poller has been stopped
            // elsewhere.
            return true;
        }
        if (stdout.isEmpty()) {
            // Silence only counts once the gap since the last good output exceeds the limit;
            // running is then cleared.
            if (System.currentTimeMillis() - lastOutputTime > TIMEOUT) {
                owner.running.set(false);
                LOG.warnLazy(() -> "No new output from " + commandLine(builder) + " running on device#" + owner.device.deviceId + " for at least "
                        + TIMEOUT + "ms");
                return true;
            }
        }
        else {
            // Only the last byte matters, so "PL" reports LANDSCAPE.
            if (stdout.endsWithByte((byte) 'P')) {
                owner.onOrientationChanged(Orientation.PORTRAIT);
            }
            else if (stdout.endsWithByte((byte) 'L')) {
                owner.onOrientationChanged(Orientation.LANDSCAPE);
            }
            else {
                // Any other trailing byte stops monitoring and ends the wait.
                owner.running.set(false);
                return true;
            }
            lastOutputTime = System.currentTimeMillis();
            stdout.discardAll();
        }
        return false;
    }

	@Override
	public boolean test(BoundedByteBuffer arg) {
		return checkOutput(arg);
	}
}
