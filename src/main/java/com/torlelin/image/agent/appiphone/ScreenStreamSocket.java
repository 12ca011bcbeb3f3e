/*
 * Presents a screen-stream InputStream as a Socket, so code that reads from sockets can consume
 * it. Writes are discarded into a NullOutputStream. close stops the stream on the service for the
 * owner's device serial, closes the input and releases the service client, doing this work only on
 * the first call.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosScreenStreamService;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import org.apache.commons.io.output.NullOutputStream;

class ScreenStreamSocket extends Socket {

    /**
     * Set on the first close, so later or concurrent calls do nothing.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);

    final InputStream in;
    final IosScreenStreamService screenService;
    final String streamId;
    final IosInjector owner;

    ScreenStreamSocket(IosInjector owner, InputStream in, IosScreenStreamService screenService, String streamId) {
        this.owner = owner;
        this.in = in;
        this.screenService = screenService;
        this.streamId = streamId;
    }

    @Override
    public OutputStream getOutputStream() {
        return new NullOutputStream();
    }

    @Override
    public InputStream getInputStream() {
        return in;
    }

    /**
     * SneakyThrows lets a checked exception from in.close escape, even though the Socket close
     * signature here declares none.
     */
    @Override
    @SneakyThrows
    public void close() {
        if (closed.compareAndSet(false, true)) {
            try {
                // Arms a 10-second alarm from TaskExecutor around the stop call and the stream
                // close, and cancels it once both return.
                Future<?> timeout = TaskExecutor.getInstance().setAlarm(10000L);
                try {
                    screenService.stopScreenStream(owner.deviceInfo.getSerialNumber(), streamId);
                } catch (Exception e2) {
                    IosInjector._log.debug("could not stop screen stream for" + owner.deviceInfo.toString());
                }
                in.close();
                timeout.cancel(false);
            } finally {
                AgentManagementClientFactory.closeClient(screenService);
            }
        }

    }

}
