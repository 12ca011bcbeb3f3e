/*
 * Runs tasks under an exclusive OS file lock so that only one process at a time executes work
 * guarded by the same name. forName keeps one instance per name, so callers in this process share
 * its lockDepth. runExclusive tries without waiting to lock a file named after the lock in the
 * product directory, then runs the callable. The outermost call releases the lock afterwards. When
 * the lock is already held, it returns false instead of blocking.
 */
package com.torlelin.utils;

import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.Log4jConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

import utils.SleepingBeauty;

/**
 * File-based inter-process lock
 */
public class InterProcessLock
{
    private static Map<String, InterProcessLock> instances = Collections.synchronizedMap(new HashMap<>());

    private String name;
    /**
     * Counts active runExclusive calls on this instance; the file is locked only at depth 0, so a
     * callable that calls runExclusive again on the same instance runs without relocking.
     */
    private int lockDepth = 0;
    private Logger _log = null;

    /**
     * The static method lock plus the synchronized map make the check-then-put atomic, so
     * concurrent callers with one name get one instance.
     */
    public static synchronized InterProcessLock forName(String name) {
        InterProcessLock lock;
        if (instances.containsKey(name)) {
            lock = instances.get(name);
        } else {
            lock = new InterProcessLock(name);
            instances.put(name, lock);
        }
        return lock;
    }

    private InterProcessLock(String name) {
        this.name = name;
    }

    /**
     * Runs a callable in an inter-process synchronized context.<br>
     * Returned pair will have true as the first element if the task was executed, otherwise false (which would mean
     * that another process has acquired the lock already).<br>
     * If the same lock has already been acquired by the current process - it will not be acquired again.<br>
     * Second elements of the pair will contain the result of the callable.
     */
    @SuppressWarnings("resource")
    public synchronized <T> Pair<Boolean, T> runExclusive(Callable<T> callable) {
        Throwable throwable = null;
        T result = null;

        FileChannel channel = null;
        FileLock lock = null;

        SleepingBeauty.sleep(100);

        File file = new File(TempFileManager.getInstance().getProductDir(), name);

        try {
            if(lockDepth == 0) {
                channel = new RandomAccessFile(file, "rw").getChannel();

                try {
                    lock = channel.tryLock();
                    // A null from tryLock means another process holds the lock; the finally block
                    // still closes the channel because lockDepth is 0.
                    if (lock == null) return alreadyLockedResult();
                    // Deletion is registered only by the process that obtained the lock.
                    file.deleteOnExit();

                    try {
                        byte[] bytes = java.lang.management.ManagementFactory.getRuntimeMXBean().getName().getBytes();
                        ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length * 2 + 2);
                        byteBuffer.put(bytes);
                        channel.write(byteBuffer);
                        channel.force(false);
                    } catch (IOException e) {
                        // A failed write is only logged; the callable still runs.
                        getLogger().error("Failed to write pid into " + file.getAbsolutePath(), e);
                    }
                } catch (OverlappingFileLockException e) {
                    // Thrown when this JVM already holds an overlapping lock on the file through
                    // another channel.
                    return alreadyLockedResult();
                }
            }

            lockDepth++;
            try {
                // Every Throwable from the callable is captured so lockDepth is always decremented
                // and cleanup runs before it is rethrown wrapped.
                result = callable.call();
            } catch (Throwable th) {
                throwable = th;
            }
            lockDepth--;

        } catch (FileNotFoundException ex) {
            getLogger().error("Failed to find file " + file.getAbsolutePath(), ex);
            throwable = ex;

        } catch (IOException ex) {
            getLogger().error("Failed to access the lock of " + file.getAbsolutePath(), ex);
            throwable = ex;
        
        } finally {
            // Only the outermost call releases the lock and closes the channel; nested calls leave
            // both null.
            if (lockDepth == 0) {
                if (lock != null) {
                    try {
                        lock.release();
                    } catch (Throwable ex) {
                        getLogger().error("Failed to release the lock from " + file.getAbsolutePath(), ex);
                    }
                }
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (Throwable ex) {
                        getLogger().error("Failed to close the channel of " + file.getAbsolutePath(), ex);
                    }
                }
            }
        }

        if(throwable == null) {
            return Pair.of(true, result);
        } else {
            // Callable failures and I/O errors on the lock file both surface as InternalException
            // with OPERATION_FAILURE and the original cause.
            throw new InternalException(throwable, throwable.getMessage(), InternalException.OPERATION_FAILURE);
        }

    }

    private <T> Pair<Boolean, T> alreadyLockedResult() {
        getLogger().debug("Inter-process lock " + name + " has been already acquired. " + "The requested operation will not be executed.");
        return Pair.of(false, null);
    }

    private Logger getLogger() {
        if (_log == null)
            return _log = Log4jConfig.getLogger(InterProcessLock.class);
        return _log;
    }

}
