/*
 * Connects to an iOS device's screen through the agent at the host:port in the device's unique id,
 * then runs an IosScreenImageWorker on a shared cached thread pool. The worker fills this object's
 * fields: latestImage, the rectangle caches, the uid sets and the frame size. It pushes each frame
 * to the listener. This class handles setup, the frame interval and teardown. A static map keyed
 * by serial number tracks the current reader, and building a new reader for a serial stops the
 * worker of the one registered before it.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.IosScreenClient;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceOpenProgress;
import com.torlelin.device.ios.screen.ScreenCapture;
import com.torlelin.device.ios.screen.ScreenListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class IosScreenImageReader implements ScreenCapture {
    private static final int FRAME_INTERVAL_MS = 500;
    com.torlelin.device.DeviceInfo deviceInfo;
    /**
     * Holds the last composed frame, which the worker replaces on a reset message or a size change
     * and otherwise draws into in place.
     */
    AtomicReference<BufferedImage> latestImage = new AtomicReference<>(null);

    static final Logger log = Logger.getLogger(IosScreenImageReader.class);
    private static ExecutorService executor = Executors.newCachedThreadPool(
            new com.torlelin.utils.NamedThreadFactory("RemoteTitanCached-"));
    private Future<?> workerFuture = null;
    ScreenListener listener;
    private Lock lock = new ReentrantLock(false);
    private static AtomicLong idCounter = new AtomicLong();
    private IosScreenImageWorker worker = null;
    private long id = -1;
    DeviceImageRate frameLimiter;
    private static HashMap<String, IosScreenImageReader> instancesBySerial = new HashMap<>();
    IosScreenClient screenClient;
    /**
     * Rectangle images by uid kept in memory while recent frames use them; the worker spills the
     * others to temp PNG files whose paths go into imageFiles.
     */
    HashMap<Integer, BufferedImage> imageCache = new HashMap<>();
    ConcurrentHashMap<Integer, String> imageFiles = new ConcurrentHashMap<>();
    /**
     * Uids drawn in the last finished frame and in the frame being drawn; the worker swaps them
     * after each frame to find rectangles to spill.
     */
    Set<Integer> previousUids = new HashSet<>();
    Set<Integer> currentUids = new HashSet<>();
    /**
     * Size of the canvas in latestImage, compared by the worker against each draw to decide
     * whether a new canvas is needed.
     */
    int imageWidth, imageHeight;

    public IosScreenImageReader(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.id = idCounter.incrementAndGet();
        this.frameLimiter = new DeviceImageRate(FRAME_INTERVAL_MS, deviceInfo);
        // init runs before registration, so if connecting fails the exception escapes and the
        // reader already registered for this serial stays in place and running.
        init();
        // Only one reader per device: stop the previous one
        if (instancesBySerial.containsKey(deviceInfo.getSerialNumber())) {
            IosScreenImageReader iosTitan = instancesBySerial.remove(deviceInfo.getSerialNumber());
            if (iosTitan.worker != null) {
                iosTitan.worker.setStop();
                log.info("Titan " + iosTitan.id + " was removed and stopped");
            }
        }
        instancesBySerial.put(deviceInfo.getSerialNumber(), this);
    }

    @Override
    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    public static boolean isAvailable() {
        return true;
    }

    private void init() {
        Device device = DeviceManager.getInstance().findDevice(deviceInfo.getSerialNumber());
        IosDevicesService iosDevicesService = null;
        try {
            DeviceOpenProgress.reportStep(device, "\t3.4.7 Screen Server Started");
            // The unique id must be host:port; without a port, split[1] throws and the catch turns
            // it into a RuntimeException.
            String[] split = deviceInfo.getUniqueId().split(":");
            int port = Integer.parseInt(split[1]);
            iosDevicesService = AgentManagementClientFactory.createIosService(split[0], port, 5000, deviceInfo.isAgentSecured());
            screenClient = new IosScreenClient(port, split[0], deviceInfo.getSerialNumber(), 2, deviceInfo.isAgentSecured());
            DeviceOpenProgress.reportProperty(device, "\t3.4.7 Screen Server Started", "Success");
        } catch (Exception e) {
            DeviceOpenProgress.reportPropertyError(device, "\t3.4.7 Screen Server Started", "Failure", e);
            log.error("could not connect to device on " + deviceInfo.getUniqueId(), e);
            if (iosDevicesService != null) {
                AgentManagementClientFactory.closeClient(iosDevicesService);
            }
            throw new RuntimeException("Could not create connection to device screen");
        }
        // The worker starts only after screenClient is set, because its loop reads screenClient on
        // the first pass.
        worker = new IosScreenImageWorker(this);
        workerFuture = executor.submit(worker);
    }

    @Override
    public void close() {

        if (imageCache != null) {
            imageCache.clear();
        }

        for (String filePath : imageFiles.values()) {
            File f = new File(filePath);
            f.delete();
        }
        if (imageFiles != null) {
            imageFiles.clear();
        }


        log.info("Closing image reader for " + deviceInfo);
        if (worker != null) {
            worker.setStop();
        }
        if (workerFuture != null) {
            // cancel(false) does not interrupt, so the worker leaves its loop only when it next
            // checks its stop flag.
            workerFuture.cancel(false);
        }
        if (listener != null) {
            // Sends a null image to the listener as the last frame.
            listener.newScreen(null);
        }
        lock.lock();
        try {
            if (screenClient != null) {
                screenClient.close();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isCapturing() {
        // worker is never null here, because the constructor always calls init, which either sets
        // it or throws.
        return !worker.isStopped();
    }

    @Override
    public void setInterval(long interval) {
        // Passes the interval to the limiter that the worker throttles on after each frame.
        frameLimiter.set(interval);
    }

    @Override
    public void setQuality(int quality) {
        // Quality is ignored; the call only logs a warning.
        log.warn("setImageQuality method not implemented");
    }

}
