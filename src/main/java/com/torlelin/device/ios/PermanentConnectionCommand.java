/*
 * Runs on TaskExecutor for sendCommand. It writes one framed request on the owner's permanent
 * socket and reads one framed reply, opening the socket first when it is missing or closed. On an
 * I/O error it closes the socket so the next command reopens it, then rethrows.
 */
package com.torlelin.device.ios;

import java.io.IOException;
import java.util.concurrent.Callable;

class PermanentConnectionCommand implements Callable<String> {
    final AbstractIosUiAutomation owner;
    final long timeoutMs;
    /** Without additional commandTimeout */
    final long baseTimeoutMs;
    final String command;

    PermanentConnectionCommand(AbstractIosUiAutomation owner, String command, long timeoutMs, long baseTimeoutMs) {
        this.owner = owner;
        this.command = command;
        this.timeoutMs = timeoutMs;
        this.baseTimeoutMs = baseTimeoutMs;
    }

    @Override
    public String call() throws IOException {
        if (owner.permanentSocket == null || owner.permanentSocket.isClosed()) {
            owner.openPermanentConnection();
        }
        try {
            owner.writeRequest(command);
            // timeoutMs already includes commandTimeout and becomes the socket read timeout;
            // baseTimeoutMs only appears in the warning.
            return owner.readResponse((int) timeoutMs);
        } catch (IOException e) {
            AbstractIosUiAutomation._log.warn("could not use permanent connection (timeout=" + baseTimeoutMs + ")", e);
            owner.permanentSocket.close();
            throw e;
        }
    }
}
