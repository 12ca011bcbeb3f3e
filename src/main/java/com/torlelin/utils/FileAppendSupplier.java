package com.torlelin.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * Moves accumulated output into a file and always returns null, so waitForResult never accepts
 * through this supplier.
 */
class FileAppendSupplier implements Supplier {
    final Callable callable;
    final ProcessSession session;

    FileAppendSupplier(ProcessSession session, Callable callable) {
        this.session = session;
        this.callable = callable;
    }

    public SnapshotBuffer appendToFile() {
        if (session.buffer.isEmpty()) {
            return null;
        }

        FileOutputStream out = null;
        File file = session.outputFile.get();
        try {
            if (file == null) {
                // On the first write the file comes from the callable and is truncated; later
                // writes append to it.
                file = (File) callable.call();
                out = new FileOutputStream(file);
                session.outputFile.set(file);
            } else {
                out = new FileOutputStream(file, true /* append */);
            }
            try {
                session.buffer.writeLock();
                session.buffer.write(out);
                // Marks the whole content to be dropped; consumeSnapshot below then clears the
                // buffer so the same bytes are not written twice.
                session.buffer.discardAll();
                session.buffer.consumeSnapshot();
            } finally {
                session.buffer.writeUnlock();
            }
        } catch (Exception ex) {
            ProcessRunner.getInstance().logger.error(
                    "Failed to append " + session.buffer + " to file " +
                            (file == null ? null : file.getAbsolutePath()),
                    ex
            );
        } finally {
            CommonFuncs.closeQuietly(
                    out,
                    ProcessRunner.getInstance().logger
            );
        }
        return null;
    }

    @Override
    public Object get() {
        return appendToFile();
    }
}
