/*
 * Keeps at most one capturing client per device serial number in a static map, guarded by a lock,
 * so that callers share a single socket per device. acquire reuses a live client, or closes a dead
 * one and builds a new one. The constructor opens a socket, pushes the interval to the device
 * service and starts run on a shared thread pool. run writes a request packet, reads a
 * little-endian length and that many image bytes, decodes and optionally scales the image, and
 * passes it to the listener. Any I/O failure calls close, which marks the client dead so the next
 * acquire replaces it.
 */
package com.torlelin.device.ios.screen;

import com.torlelin.device.AbstractDeviceInfo;
import com.torlelin.device.ios.automation.IosDevice;
import com.torlelin.image.ImageProperty;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.NamedThreadFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * The Class ScreenshotClient.
 */
public class ScreenshotClient implements ScreenCapture, Runnable {

    /** The Constant _log. */
    private static final Logger _log = Logger.getLogger(ScreenshotClient.class);

    /** The Constant SOCKET_TIMEOUT_MS. */
    public static final int SOCKET_TIMEOUT_MS = 30000;

    /** The device info. */
    private AbstractDeviceInfo deviceInfo;

    /** The socket. */
    private Socket socket;

    /** The alive. */
    private volatile boolean alive;

    /** The refresh interval. */
    private long refreshInterval;

    /** The listener. */
    private ScreenListener listener;

    /**
     * Each client's run occupies one pool thread for its whole life, so the cached pool grows by
     * one thread per concurrent client.
     */
    private static ExecutorService executor = Executors
            .newCachedThreadPool(new NamedThreadFactory("PSC-"));

    /** The cache. */
    static private Map<String, ScreenshotClient> cache = new ConcurrentHashMap<>();

    /** The task. */
    private final Future<?> task;
    /**
     * May be null, in which case setQuality and applyInterval do nothing.
     */
    private final IosDevice screenService;

    /**
     * These counters are touched only by the run thread through logStats and are reset after each
     * report.
     */
    private int captureCount = 0;
    private long lastReportTime = System.currentTimeMillis();
    private long byteCount = 0;
    /**
     * Volatile because setScaleFactor writes it from a caller thread while run reads it for every
     * frame; 1 means no scaling.
     */
    private volatile int scaleFactor = 1;

    private ScreenshotClient(Supplier<Socket> socketSupplier, AbstractDeviceInfo aDevice,
            IosDevice screenService, final long initialRefreshInterval) {

        deviceInfo = aDevice;
        try {
            socket = socketSupplier.get();
            // A read that blocks longer than 30 seconds throws an IOException, which run handles
            // by closing the client.
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            // Must be set before applyInterval, which checks isCapturing, and before submit, so
            // that run's loop condition holds on entry.
            alive = true;

            this.screenService = screenService;
            // Only pushes the interval to the service; the refreshInterval field stays unset until
            // setInterval is called.
            applyInterval(initialRefreshInterval);

            task = executor.submit(this);

        } catch (Throwable e) {
            // Any failure, including checked exceptions from the supplier or setSoTimeout,
            // propagates unchanged, and the client is never cached.
            throw rethrow(e);
        }

    }

    static private Lock cacheLock = new ReentrantLock();

    /**
     * A null device throws instead of producing a key, so every static entry point fails fast on
     * null.
     */
    private static String cacheKey(AbstractDeviceInfo aDevice) {
        if (null == aDevice) {
            _log.warn("Got null deviceInfo when asking for cache key - returning empty string.");
            throw new InternalException(null, "Device info was null.",
                    InternalException.INTERNAL_ERROR);
        }
        return aDevice.getSerialNumber();
    }

    public static void closeForDevice(AbstractDeviceInfo aDevice) {
        ScreenshotClient oldClient = null;

        cacheLock.lock();
        try {
            // The entry is removed even when the client is already dead, but only a live client is
            // closed.
            oldClient = cache.remove(cacheKey(aDevice));
            if (null != oldClient && oldClient.isCapturing()) {
                oldClient.close();
            }
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Gets the live client for the device, creating a new one if needed.
     *
     * @param socketSupplier the socket supplier
     * @param aDevice the a device
     * @param screenService the screen service
     * @param initialRefreshInterval the initial refresh interval
     * @return the screenshot client
     */
    public static ScreenshotClient acquire(Supplier<Socket> socketSupplier, AbstractDeviceInfo aDevice,
            IosDevice screenService, final long initialRefreshInterval) {
        ScreenshotClient existingClient;
        ScreenshotClient retval = null;

        // Holding the lock across the lookup and the creation stops two concurrent callers from
        // opening two sockets for one device.
        cacheLock.lock();
        try {
            existingClient = cache.get(cacheKey(aDevice));
            // A reused client ignores the supplier and interval passed here.
            if (existingClient != null && existingClient.isCapturing()) {
                // everything is fine
                retval = existingClient;
            } else if (null != existingClient) {
                // A dead client is closed again, which sends one more null frame to its listener
                // before it is replaced.
                existingClient.close();
                existingClient = null;
            }
            if (null == existingClient) {
                retval = new ScreenshotClient(socketSupplier, aDevice, screenService,
                        initialRefreshInterval);
                cache.put(cacheKey(aDevice), retval);
            }
        } finally {
            cacheLock.unlock();
        }

        return retval;

    }

    public static boolean isRunning(AbstractDeviceInfo aDevice) {
        cacheLock.lock();
        try {
            String key = cacheKey(aDevice);
            if (cache.containsKey(key)) {
                ScreenshotClient screenshotClient = cache.get(key);
                return screenshotClient.isCapturing();
            }
        } finally {
            cacheLock.unlock();
        }
        return false;
    }

	/* (non-Javadoc)
	 * @see com.torlelin.device.ios.screen.ScreenCapture#setListener(com.torlelin.device.ios.screen.ScreenListener)
	 */
    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    /**
     * deviceKey must equal the serial number that cacheKey uses; an absent or dead client throws
     * InternalException.
     */
    public static void setScaleFactor(int scaleFactor, String deviceKey) {
        cacheLock.lock();
        try {
            ScreenshotClient screenshotClient = cache.get(deviceKey);
            if (screenshotClient == null || !screenshotClient.isCapturing()) {
                throw new InternalException(null,
                        "Failed to set scale factor to device with serial number: " + deviceKey,
                        InternalException.INTERNAL_ERROR);
            }
            screenshotClient.scaleFactor = scaleFactor;
        } finally {
            cacheLock.unlock();
        }
    }

    @Override
    public void close() {
        // Cleared first so that run's catch blocks, seeing false, skip the warnings caused by this
        // shutdown.
        alive = false;
        _log.info("PSC for " + deviceInfo.getSerialNumber() + " is closing.");
        // Closing the socket unblocks any read that run is waiting on.
        IOUtils.closeQuietly(socket);

        if (listener != null) {
            // A null frame tells the listener that no more images will come.
            listener.newScreen(null);
        }

        if (null != task) {
            // Interrupts the run thread, which checks the interrupt flag in its loop condition.
            task.cancel(true);
        }
    }

    public boolean isCapturing() {
        return alive;
    }

    public void setQuality(int quality) {
        if (screenService != null && isCapturing()) {
            screenService.setQuality(quality);
        }
    }

    public void setInterval(long interval) {
        refreshInterval = interval;
        applyInterval(refreshInterval);
    }

    private void applyInterval(final long interval) {
        if (screenService != null && isCapturing()) {
            screenService.setImageRate(interval);
        }
    }

    public void run() {
        // Sent once per frame; each request is answered by one length-prefixed image.
        final byte[] capturePacket = { 1, 0, 0, 0, 0x7D };
        final byte[] imgSizePacket = new byte[4];

        _log.info("PSC for " + cacheKey(deviceInfo) + " started running.");
        while (isCapturing() && !socket.isClosed() && !Thread.currentThread().isInterrupted()) {
            try {
                socket.getOutputStream().write(capturePacket);
            } catch (IOException e) {
                if (alive) {
                    _log.warn("PSC for " + cacheKey(deviceInfo) + " Could not write image request", e);
                }
                close();
                break;
            }

            try {
                try {
                    IOUtils.readFully(socket.getInputStream(), imgSizePacket);
                    // For example, the bytes 00 10 00 00 give a size of 4096.
                    final int size =
                            ByteBuffer.wrap(imgSizePacket).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    // Nothing is read after a negative size, and the next pass sends a fresh
                    // request.
                    if (size < 0) {
                        _log.warn("PSC for " + deviceInfo.getSerialNumber() + " Image size of negative number was received");
                        continue;
                    } else {
                        // A size of 0 reads nothing, so the stream stays aligned before the frame
                        // is skipped.
                        final byte[] img = readImage(socket.getInputStream(), size);
                        if (size == 0) {
                            _log.warn("PSC for " + deviceInfo.getSerialNumber() + " Image size of 0 was received will asked image again.");
                            continue;
                        }
                        BufferedImage source = ImageIO.read(new ByteArrayInputStream(img));
                        BufferedImage remapped = source;
                        if (scaleFactor > 1) {
                            remapped = ImageUtils.scaleByFast(source, scaleFactor);
                        }
                        // Counts the encoded payload size, not the decoded image.
                        logStats(size);
                        sendScreen(ImageUtils.withProperties(remapped, renderHints));
                    }

                } catch (IOException e) {
                    if (alive) {
                    _log.warn("PSC for " + deviceInfo.getSerialNumber() + " Could not read image response", e);
                    }
                    close();
                }

            } catch (Throwable t) {
                _log.error("PaltielXScreenshotClient got Exception: ", t);
                close();
                throw t;
            }
        }
    }

    /**
     * Shared by every frame; it marks images with ROTATE_IN_LANDSCAPE set to false.
     */
    static final Hashtable<String, Object> renderHints = new Hashtable<String, Object>(1);

    static {
        ImageProperty.ROTATE_IN_LANDSCAPE.putIntoHashtable(renderHints, Boolean.FALSE);
    }

    private void logStats(int byteSize) {
        captureCount++;
        byteCount += byteSize;
        final int IntervalInMin = 2;

        // Once more than two minutes have passed, the rate is computed over a fixed 120 seconds:
        // 12,288,000 bytes gives 102,400 bytes per second, or 100 kilobytes per second.
        if (System.currentTimeMillis() - lastReportTime > TimeUnit.MINUTES.toMillis(IntervalInMin)) {
            long bytePerSec = byteCount / (IntervalInMin * 60);
            long kbytePerSec = bytePerSec / 1024;
            _log.debug("PSC for " + deviceInfo.getSerialNumber() + " total capture count ("
                + IntervalInMin * 60 + " sec): " + captureCount + ", byte/sec: " + bytePerSec);
            lastReportTime = System.currentTimeMillis();
            // The capture count, kilobyte rate and report time are written to setLastSeenTime,
            // setStartTime and setEndTime respectively.
            deviceInfo.setLastSeenTime(captureCount);
            deviceInfo.setStartTime(kbytePerSec);
            deviceInfo.setEndTime(lastReportTime);
            captureCount = 0;
            byteCount = 0;
        }

    }

    /**
     * copyLarge copies at most size bytes from offset 0; fewer bytes mean the stream ended, and
     * the EOFException makes run close the client.
     */
    private static byte[] readImage(InputStream in, int size) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        long copied = IOUtils.copyLarge(in, buffer, 0, size);
        if (copied < size) {
            throw new EOFException("Length to read: " + size + " actual: " + copied);
        }
        return buffer.toByteArray();
    }

    private void sendScreen(BufferedImage img) {
        // The local copy means a listener cleared between the null check and the call can't cause
        // a NullPointerException.
        ScreenListener slistener = this.listener;
        if (slistener != null) {
            slistener.newScreen(img);
        }
    }

    /**
     * Rethrows any throwable without having to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable is thrown as is; the
        // RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
