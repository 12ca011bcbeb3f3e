/*
 * Drains an InputStream on its own thread, polling every 20 ms and copying each byte, cast
 * straight to a char, into the shared StringBuffer and to standard output as the buffer and print
 * flags allow. It runs until setStop is called, the stream reports end of input, or an exception
 * ends it silently.
 */
package com.torlelin.image;

import java.io.InputStream;

class StreamReaderThread extends Thread {

    InputStream input;
    StringBuffer output;
    /**
     * Volatile so a stop requested through setStop on another thread is seen by the polling loop.
     */
    volatile boolean stop = false;
    boolean print = true;
    boolean buffer = true;
    final WindowsDesktopDevice owner;

    public StreamReaderThread(WindowsDesktopDevice owner, InputStream input, StringBuffer output, boolean print,
                              boolean buffer) {
        super("Executer-Reader");
        this.owner = owner;
        this.input = input;
        this.output = output;
        this.print = print;
        this.buffer = buffer;
    }

    @Override
    public void run() {
        try {
            while (!this.stop) {
                for (int available = this.input.available(); available > 0; --available) {
                    int read = this.input.read();
                    if (read < 0) {
                        return;
                    }
                    if (this.buffer) {
                        this.output.append((char) read);
                    }
                    if (this.print) {
                        System.out.print((char) read);
                    }
                }
                Thread.sleep(20L);
            }
            Thread.sleep(20L);
        }
        catch (Exception e) {
        }
    }

    public void setStop() {
        this.stop = true;
    }
}
