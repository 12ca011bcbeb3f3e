package com.torlelin.utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.LinkedList;
import java.util.List;

import com.torlelin.logging.AbstractLambdaLogger;

public abstract class PortFinder {
    private static final Lazy<AbstractLambdaLogger> logger = Lazy.of(() -> AbstractLambdaLogger.getLogger(PortFinder.class));
    /**
     * Finds the specified port if it is vacant, or yet a vacant port selected by the OS.
     * A null is returned if the system is not able to find any vacant port.<br>
     * The returned {@link ServerSocket} is supposed to be permanently closed by the user of the port.
     *
     * @param port allows to request a specific port number. The value 0 would tell the OS to choose any vacant port.
     *
     * @return A new instance of {@link ServerSocket} bound to a vacant port reserving it for the caller
     */
    public static ServerSocket findVacantPort(int port) {
        // Tries the requested port first; on failure with a specific port, falls back to up to 3
        // OS-chosen ports.
        ServerSocket socket = tryBind(port);
        if (socket != null) return socket;

        if (port > 0) {
            for (int i = 0; i < 3 && socket == null; i++) { // Retrying with a none-specified port
                socket = PortFinder.tryBind(0);
            }
        }
        if (socket == null) {
            logger.get().error("Could not find a vacant local port");
        }

        return socket;
    }
    /**
     * Finds a vacant sequence of local ports of the specified size.
     * If any found, the new port values are returned as a single array.<br>
     * If no free ports sequence found, an error is logged and a null is returned.
     *
     * @param count       a quantity of ports to find, counting from the port {@code initialPort}.
     * @param initialPort allows to request a specific port number. The value 0 would tell the OS to choose any vacant port.
     *
     * @return An array of vacant ports if found, otherwise null.
     */
    public static int[] findVacantPorts(int initialPort, int count) {
        ServerSocket[] sockets = reserveSockets(initialPort, count);
        if (sockets == null) return null;

        // Ports are read before the sockets close, so callers get numbers that are free only at
        // that moment and could be taken afterwards.
        int[] ports = new int[count];
        for (int i = 0; i < count; i++) {
            ports[i] = sockets[i].getLocalPort();
        }
        for (ServerSocket socket : sockets) {
            CommonFuncs.closeQuietly(socket, logger.get());
        }

        return ports;
    }
    /**
     * Synchronized so that concurrent callers in this process do not race on the same bind.
     */
    private static synchronized ServerSocket tryBind(int port) {
        try {
            return new ServerSocket(port);
        } catch (IOException e) {
            // Failure with port 0 is not logged here; findVacantPort reports it.
            if (port > 0) {
                logger.get().debugLazy(() -> "Port#" + port + " is occupied");
            }

            return null;
        }
    }
    private static ServerSocket[] reserveSockets(int firstPort, int count) {
        List<ServerSocket> socketList = new LinkedList<>();
        // Limits the search to 1000 discarded socket attempts per requested port, e.g. 3000 for a
        // run of three.
        int nIterationsMax = 1000 * count;
        ServerSocket[] sockets = new ServerSocket[count];
        // A count of zero returns an empty array without binding anything.
        if (count == 0) return sockets;

        int iSocket;
        try {
            do {
                // After the first pass, firstPort is usually still taken, so later passes start
                // from an OS-chosen port.
                sockets[0] = findVacantPort(firstPort);
                if (sockets[0] == null) return null;

                for (iSocket = 1; iSocket < count; iSocket++) {
                    // Each socket must bind to exactly the previous port plus one, giving a
                    // contiguous run such as 5000, 5001, 5002.
                    int nextPort = sockets[iSocket - 1].getLocalPort() + 1;
                    sockets[iSocket] = nextPort > 65535 ? null : tryBind(nextPort);
                    if (sockets[iSocket] == null) {
                        while (iSocket > 0) {
                            // A broken run releases all sockets bound so far and starts over; they
                            // are closed in the finally block.
                            socketList.add(sockets[--iSocket]);
                        }
                        break;
                    }
                }
            } while (iSocket < count && socketList.size() < nIterationsMax);
        } finally {
            socketList.forEach(socket -> CommonFuncs.closeQuietly(socket, logger.get()));
        }
        // On success the caller owns the returned sockets and must close them.
        if (iSocket == count) {
            return sockets;
        }
        logger.get().error("There were too many attempts to find " + count + " sequent vacant local ports. Aborting!");
        return null;
    }
}
