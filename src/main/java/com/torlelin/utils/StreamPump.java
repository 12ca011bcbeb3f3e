package com.torlelin.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Copies one process stream into the shared buffer until end of stream, polling every 10 ms while
 * the process is alive and no bytes are waiting.
 */
class StreamPump implements Runnable {
    final InputStream stream;
    final BoundedByteBuffer buffer;
    final Process process;
    final ProcessRunner runner;

    StreamPump(ProcessRunner runner,
               InputStream stream,
               BoundedByteBuffer buffer,
               Process process) {
        this.runner = runner;
        this.stream = stream;
        this.buffer = buffer;
        this.process = process;
    }

    @Override
    public void run() {
        try {
            int bytesRead;
            do {
                int available = stream.available();
                if (available > 0) {
                    // Reads only what is already available, so the write lock is never held during
                    // a blocking read while the process runs.
                    bytesRead = buffer.readFrom(stream, available);
                } else if (process.isAlive()) {
                    // Nothing available yet; poll again shortly
                    ThreadUtils.sleep(10);
                    bytesRead = 0;
                } else {
                    // Process has exited; read until the end of the stream
                    bytesRead = buffer.readFrom(stream, 1);
                }
            } while (bytesRead >= 0);
        } catch (IOException ex) {
            // Stream failed; stop reading
        }
    }
}
