/*
 * Sets up an adb TCP forward and hands out sockets to it. The constructor binds a free local port
 * through findVacantPort, records the port and closes the socket. It then runs adb forward from
 * that port to the local abstract socket named by serviceName on the device. openSocket connects
 * to localhost on that port, but only if the forward command succeeded. release removes that same
 * forward.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.DeviceIds.LOG;
import static com.torlelin.device.android.minicap.MinicapRegistry.processExecutor;
import static com.torlelin.utils.CommonFuncs.closeQuietly;
import static com.torlelin.utils.PortFinder.findVacantPort;

import com.torlelin.utils.concurrent.Timeout;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

class ForwardedSocketProvider extends SocketProvider {
    private static final String HOST = "localhost";
    final MinicapConnection owner;
    /**
     * Stays -1 when no free port was found; initialized() reports true for any positive value,
     * even when the adb forward itself failed.
     */
    private int localPort;
    /**
     * True only when the adb forward command returned a null result; it gates both openSocket and
     * release.
     */
    private boolean forwarded;

    protected ForwardedSocketProvider(final MinicapConnection owner, final String serviceName) {
        super(owner);
        this.owner = owner;
        forwarded = false;
        localPort = -1;
        ServerSocket serverSocket = null;
        try {
            serverSocket = findVacantPort(0);
            if (serverSocket != null) {
                localPort = serverSocket.getLocalPort();
                closeQuietly(serverSocket, LOG);
                // Clearing serverSocket keeps the finally block from closing it a second time.
                serverSocket = null;
                // forward the free local port to the service's abstract socket on the device
                final ProcessBuilder builder = new ProcessBuilder(processExecutor.getAdbPath(), "-s", owner.device.deviceId, 
                        "forward", "tcp:" + localPort, "localabstract:" + serviceName);
                // A null result from runWithTimeout counts as success, and the device's own
                // timeout bounds the adb call.
                forwarded = processExecutor.runWithTimeout(builder, owner.device.timeout) == null;
            }
        }
        finally {
           // Only closes anything when an exception was thrown after findVacantPort and before the
           // socket was cleared.
           closeQuietly(serverSocket, LOG);
        }
    }

    @Override
    public Socket openSocket() {
        try {
            // Each call opens a new connection to the forwarded port; when forwarding failed it
            // returns null without trying.
            return !forwarded ? null : new Socket(HOST, localPort);
        }
        catch (final UnknownHostException e) {
            LOG.errorLazy(() -> "Could not reach " + HOST + ':' + localPort, e);
        }
        catch (final IOException e) {
            LOG.errorLazy(() -> "Could not open streams for communicating with " + HOST + ':' + localPort, e);
        }
        catch (final Throwable e) {
            LOG.errorLazy(() -> "An unknown error while opening streams for communicating" + " with " + HOST + ':' + localPort, e);
        }
        // Every failure is logged above and ends here, so callers get null both for "not
        // forwarded" and for "connect failed".
        return null;
    }

    @Override
    public boolean initialized() {
        return localPort > 0;
    }

    @Override
    public void release() {
        if (forwarded) { // removing specific port forwarding
            final ProcessBuilder builder = new ProcessBuilder(processExecutor.getAdbPath(), "-s", owner.device.deviceId, "forward", "--remove", "tcp:" + localPort);
            // The result is ignored; release runs only when the forward was set up, so a failed
            // forward is never removed.
            processExecutor.runWithTimeout(builder, Timeout.of(300));
        }
    }

    @Override
    public String toString() {
        return HOST + ':' + localPort;
    }
}
