package com.torlelin.utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

/*
 * A class for reading a stream and storing its data in a ByteArrayBuffer
 * Runs as a separate task
 */

class StreamDrainer implements Runnable {
    final InputStream stream;
    final ByteArrayBuffer buffer;
    final AdbRunner owner;

    StreamDrainer(AdbRunner owner, InputStream stream, ByteArrayBuffer buffer) {
        this.owner = owner;
        this.stream = stream;
        this.buffer = buffer;
    }

    @Override
    public void run() {
        try {
            int c;
            while ((c = stream.read()) >= 0) {
                synchronized (buffer) {
                    buffer.append(c);
                }
            }

        } catch (IOException e) {
        }
    }
}
