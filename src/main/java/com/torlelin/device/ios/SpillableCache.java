package com.torlelin.device.ios;

import com.torlelin.logging.STLogger;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.DataFormatException;

/**
 * Class for implementing large and temporary caches.<br>
 * Combination of soft-values cache, weak-values cache along with an indefinite storage (a temporary file).<br>
 * The first {@link #get get()} call always {@link #computeValue computes} the value; the first computed value is
 * also written to a temporary file, which later calls may {@link #restoreValue restore} it from.<br>
 * Up to {@link #softThreshold softThreshold} calls the value is held by a weak reference,
 * after that a soft reference is used.<br>
 * The caller should always validate the value is not <code>null</code>.
 *
 * @param <T> The cache value's type
 */
abstract class SpillableCache<T> {
    static final private STLogger log = STLogger.forClass(SpillableCache.class).scoped("tamsin");
    /**
     * Shared by every instance, so while one cache is writing its file, others that compute a
     * value skip persisting it rather than wait.
     */
    static final private AtomicBoolean persisting = new AtomicBoolean(false);
    protected int softThreshold = Integer.MAX_VALUE;

    protected abstract T computeValue() throws IOException, DataFormatException;

    private Reference<T> cachedRef = null;
    private int getCount = 0;
    private int computeCount = 0;
    private AtomicReference<String> cachedFilePath = new AtomicReference<>(null);
    private AtomicBoolean invalidated = new AtomicBoolean(false);

    protected abstract T restoreValue(final String cacheFile) throws IOException;

    protected abstract void saveToFile(final File file, final T value) throws IOException;

    /**
     * Construct a new cache
     * @param canRestore not used by this class
     */
    protected SpillableCache(final boolean canRestore) {
    }

    /**
     * Get the cached value
     *
     * @return The value, as cached, restored from file or computed; may be <code>null</code>
     */
    public T get() throws IOException, DataFormatException {
        T ret = null;
        // The counter is bumped before the check, so the first call always skips the reference and
        // the file and goes straight to computing.
        if (++getCount > 1) {//First pulling is always from compute
            ret = (cachedRef == null) ? null : cachedRef.get();
            // An enqueued reference has been cleared by the collector, so its value is not trusted
            // even if get() still returned one.
            if (ret != null && !cachedRef.isEnqueued()) { // Try the referenced value first
                return ret; //Better than computing again
            } else if (cachedFilePath.get() != null) { //Let's first try some restoration
                try {
                    ret = restoreValue(cachedFilePath.get());
                } catch (Exception e) {
                    log.error("An error occurred when tried to restore data from file " + cachedFilePath.get(), e);
                }
            }
        }
        if (ret == null) { //Neither referenced nor restored, let's try the lame way
            ret = computeValue();
            computeCount++;
            // Persist at most once: never after invalidate(), and not when a file path is already
            // recorded.
            if (ret != null && !invalidated.get() && cachedFilePath.get() == null) {
                //Persist the value - Make sure it is persisted by only one thread
                if (persisting.compareAndSet(false, true)) {
                    File f = TempFileManager.getInstance().findOrCreateTempFile(null, ".dat", "abs_restorable", true);
                    saveToFile(f, ret);
                    // If saveToFile throws, this flag is never cleared and no cache instance will
                    // persist again.
                    persisting.set(false);
                    // The path is published only after the file is written, so readers never
                    // restore from a half-written file.
                    cachedFilePath.set(f.getAbsolutePath());
                }
            }
        }
        // With the default threshold of Integer.MAX_VALUE the reference stays weak; e.g. a
        // threshold of 3 makes the fourth and later calls hold it softly.
        cachedRef = (getCount > softThreshold) ?
                new SoftReference<>(ret) : new WeakReference<>(ret);
        return ret;
    }

    public synchronized void reset() {
        cachedRef = null;
    }

    /**
     * Clears the path before deleting, so get() stops restoring from the file; the invalidated
     * flag keeps it from writing a new one.
     */
    protected void invalidate() {
        String workingFile = cachedFilePath.get();
        cachedFilePath.set(null);
        invalidated.set(true);
        if (workingFile != null) {
            new File(workingFile).delete();
        }
    }
}
