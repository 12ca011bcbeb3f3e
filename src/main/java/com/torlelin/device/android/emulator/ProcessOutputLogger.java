/*
 * Drains a started process's merged output line by line and logs each line at info level through
 * EmulatorUtils' logger until the stream ends. startEmulatorProcess submits one per launched
 * emulator to the shared executor so the emulator does not block on a full output pipe.
 */
package com.torlelin.device.android.emulator;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

final class ProcessOutputLogger implements Runnable {

    final Process process;

    ProcessOutputLogger(Process process) {
        this.process = process;
    }

    @Override
    public void run() {
        try {
            LineIterator lines = IOUtils.lineIterator(process.getInputStream(), Charset.defaultCharset());
            while (lines.hasNext()) {
                String line = lines.next();
                if (line != null) {
                    EmulatorUtils._log.info(line);
                }
            }
        } catch (IllegalStateException e) {
            EmulatorUtils._log.warn("could not read process output for android sdk emulator", e);
        }
    }
}
