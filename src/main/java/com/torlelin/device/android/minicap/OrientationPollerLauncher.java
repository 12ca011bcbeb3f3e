/*
 * Builds a device's orientation poller on a background task. It copies the first five entries of
 * the minicap command (adb, -s, serial, shell, library-path assignment), appends "-i" and tries
 * MinicapOrientationPollerNew. If that poller is not running, it falls back to the old poller,
 * returning that poller's createPoller result when it reports a rotation, and otherwise
 * disconnecting it and returning null.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.Orientation;
import com.torlelin.device.android.CommandRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

class OrientationPollerLauncher implements Callable<ClientRegistryFactory> {

    final List<String> args;
    final String devicePath;
    final String screenSize;
    final Orientation orientation;
    /**
     * Holds the offset passed by the caller, forwarded unchanged.
     */
    final int port;
    final CommandRunner runner;

    final DeviceIds owner;

    OrientationPollerLauncher(
            DeviceIds deviceIds,
            final List<String> args,
            final String exeDir,
            final String size,
            final Orientation initialOrientation,
            int offset,
            CommandRunner r
    ) {
        owner = deviceIds;
        this.args = args;
        devicePath = exeDir;
        screenSize = size;
        orientation = initialOrientation;
        port = offset;
        runner = r;
    }

    public ClientRegistryFactory launch() {
        // args must contain at least five entries; later indexes of the shared list are never
        // read.
        List<String> params = new ArrayList<>(6);
        for (int i = 0; i < 5; ++i) {
            params.add(args.get(i));
        }
        params.add("-i");
        final ProcessBuilder params_clone = new ProcessBuilder(params);
        MinicapOrientationPollerNew maybe_alive =
                new MinicapOrientationPollerNew(owner, params_clone, devicePath, screenSize,
                        orientation, port, runner);
        if (maybe_alive.isRunning()) {
            return maybe_alive;
        } else {
            MinicapOrientationPollerOld orientationPoller = maybe_alive.getOldPoller();
            // A null rotation means the old poller could not read the orientation, so it is
            // disconnected and launching fails.
            if (orientationPoller.getRotation() == null) {
                orientationPoller.disconnect();
                return null;
            } else {
                return orientationPoller.createPoller();
            }
        }
    }

    @Override
    public ClientRegistryFactory call() {
        return launch();
    }
}
