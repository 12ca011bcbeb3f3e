/*
 * Supplies live iOS screen images of a device from a cloud agent: forDevice reuses a capturing
 * supplier for the device or builds one, and initialize derives host and port from the device's
 * unique id, opens the screen client and starts an ImageRetriever on a cached thread pool. The
 * retriever first fetches JSON metadata giving the streaming port, quality and screen size, then
 * repeatedly opens a socket, learns the agent version, sends a screen-data request and runs a
 * receive pipeline whose stages are handed the retriever. Published images are scaled to the known
 * screen size and pushed to the listener until close stops the retriever and deregisters the
 * supplier. Every public method except setQuality first waits for initialize to finish.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.IosScreenClient;
import com.torlelin.cloudagent.api.IosSlicedImage;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.TunableDeviceProperty;
import com.torlelin.device.ios.screen.ScreenCapture;
import com.torlelin.device.ios.screen.ScreenListener;
import com.torlelin.image.ImageProperty;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.PropertiedImage;
import com.torlelin.image.agent.MessageType;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.logging.STLogger;
import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.VersionUtils;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;
import javax.net.SocketFactory;

public class ValeriaScreenshotSupplier implements ScreenCapture {
    static final STLogger log = STLogger.forClass(ValeriaScreenshotSupplier.class).scoped("valeria");
    /**
     * One supplier per device, read and written only while holding the class monitor.
     */
    private final static Map<DeviceInfo,ValeriaScreenshotSupplier> suppliersByDevice = new HashMap<>();
    /**
     * Turned true when initialize ends, whether it succeeded or threw, and never reset.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private ExecutorService executor;
    ScreenListener screenListener;
    IosScreenClient screenClient;
    /**
     * Held while the screen client is closed.
     */
    private Lock lock;
    DeviceImageRate frameRateLimiter;
    private ImageRetriever imageRetriever;
    private Future<?> retrieverFuture;
    String host;
    Device device;
    SocketFactory socketFactory;

    /**
     * A supplier in the map is reused only while its retriever runs; otherwise a new one replaces
     * it in the map under the class lock, and the slow initialize runs after that lock is
     * released. A concurrent caller that finds the new entry blocks in isCapturing until
     * initialize has finished.
     */
    public static ValeriaScreenshotSupplier forDevice(DeviceInfo deviceInfo) {
        ValeriaScreenshotSupplier supplier;
        synchronized (ValeriaScreenshotSupplier.class) {
            supplier = suppliersByDevice.get(deviceInfo);
            if (supplier != null && supplier.isCapturing())
                return supplier;
            supplier = new ValeriaScreenshotSupplier();
            suppliersByDevice.put(deviceInfo, supplier);
        }

        // means that either the supplier did not exist yet or it was not alive - it is being initialized...
        supplier.initialize(deviceInfo);
        return supplier;
    }

    private ValeriaScreenshotSupplier() {
    }

    private synchronized void initialize(DeviceInfo deviceInfo) {
        IosDevicesService iosService = null;
        try {
            log.debug("Initializing ValeriaScreenshotSupplier for device " + deviceInfo.getSerialNumber());
            executor = Executors.newCachedThreadPool(new NamedThreadFactory("ValeriaScreenshotSupplier-"));
            screenListener = null;
            screenClient = null;
            lock = new ReentrantLock(false);
            imageRetriever = null;
            retrieverFuture = null;
            host = null;

            // The device must already be known to DeviceManager by serial number.
            device = DeviceManager.getInstance().findDevice(deviceInfo.getSerialNumber());
            // The starting frame interval comes from the property's default cloud value, which
            // must parse as an int; setInterval can change it later.
            frameRateLimiter = new DeviceImageRate(
                    Integer.parseInt(TunableDeviceProperty.IMAGE_RATE_IOS.getDefaultCloudValue()),
                    device);

            device.getScreenRecorder().updateProgress("\t3.4.7 Screen Server Started");

            // The unique id must have the form host:port; with no colon the index 1 access throws
            // and the catch below reports failure.
            final String[] deviceUIDInAgentsTerms = deviceInfo.getUniqueId().split(":");
            final int servicePort = Integer.parseInt(deviceUIDInAgentsTerms[1]);

            host = deviceUIDInAgentsTerms[0];
            socketFactory = new AgentTargetedSocketFactory(
                    host,
                    servicePort,
                    deviceInfo.isAgentSecured());

            iosService = AgentManagementClientFactory.createIosService(host, servicePort, 5000, deviceInfo.isAgentSecured());
            int screenUsagePort = 3;
            screenClient = new IosScreenClient(servicePort, deviceUIDInAgentsTerms[0], deviceInfo.getSerialNumber(), screenUsagePort, deviceInfo.isAgentSecured());
            device.getScreenRecorder().setPropertyValue("\t3.4.7 Screen Server Started", "Success");

            imageRetriever = new ImageRetriever(deviceInfo);
            // The retriever runs on the executor, so this method returns before any metadata or
            // frame has been received.
            retrieverFuture = executor.submit(imageRetriever);

            log.debug("Finished initializing ValeriaScreenshotSupplier for device " + deviceInfo.getSerialNumber());
        } catch (Exception e) {
            device.getScreenRecorder().setPropertyError("\t3.4.7 Screen Server Started", "Failure", e);
            log.error("Could not connect to device on " + deviceInfo.getUniqueId(), e);
            if (iosService != null)
                AgentManagementClientFactory.closeClient(iosService);
            // The caller of forDevice receives this exception; the supplier stays in the map but
            // is not reused, because isCapturing is false.
            throw new RuntimeException("Could not create connection to device screen");
        } finally {
            // Set even on failure so awaitInitialized never spins forever; a failed instance then
            // reports isCapturing false because imageRetriever is null.
            initialized.set(true);
        }
    }

    /**
     * Polls every 10 ms instead of blocking, so callers on other threads wait until initialize has
     * finished.
     */
    private void awaitInitialized() {
        while (!initialized.get())
            ThreadUtils.sleep(10L);
    }

    @Override
    public void setListener(ScreenListener screenListener) {
        awaitInitialized();
        synchronized (this) {
            this.screenListener = screenListener;
        }
    }

    @Override
    public void close() {
        // Stopping the retriever, cancelling its task without interrupting it and handing the
        // listener a null screen let the listener see the end of capture before the client is
        // closed.
        awaitInitialized();
        log.debug("Valeria sreenshot-supplier is being closed");
        synchronized (this) {
            if (imageRetriever != null)
                imageRetriever.setStop();
            if (retrieverFuture != null)
                retrieverFuture.cancel(false);
            if (screenListener != null)
                screenListener.newScreen(null);
            synchronized (ValeriaScreenshotSupplier.class) {
                suppliersByDevice.remove(device.getDeviceInfo());
            }
            lock.lock();
            try {
                if (screenClient != null)
                    screenClient.close();
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public boolean isCapturing() {
        awaitInitialized();
        synchronized (this) {
            // False when initialize failed before creating the retriever, or once the retriever
            // has been stopped.
            return imageRetriever != null && imageRetriever.isRunning();
        }
    }

    @Override
    public void setInterval(long time2Load) {
        awaitInitialized();
        synchronized (this) {
            // The value reaches the agent only when the next screen-data request is written, as
            // the frame interval field.
            frameRateLimiter.set(time2Load);
        }
    }

    @Override
    public void setQuality(int imageQuality) {
        // Quality is instead taken from the agent's metadata in loadSlicedMetadata.
        log.warn("setImageQuality method not implemented");
    }

    /**
     * Shared by every PropertiedImage built in adaptImage, marking it as not to be rotated in
     * landscape.
     */
    static final Hashtable<String, Object> imageHints =  new Hashtable<>(1);
    static {
        ImageProperty.ROTATE_IN_LANDSCAPE.putIntoHashtable(imageHints, false);
    }

    // Requests screen data from the valeria server of the cloud agent and passes the received images to the listener.
    class ImageRetriever implements Runnable {
        /**
         * Identifier passed to the chunk cache alongside its capacity.
         */
        private static final int CACHE_ID = 41999;
        private final int cacheSize;
        /**
         * Its capacity comes from a device property and is sent to the agent in each screen-data
         * request.
         */
        MruHashCache<FrameSizeKey,YcrcbFrameDecoder> chunkCache;
        AtomicReference<BufferedImage> latestImage;
        private AtomicBoolean stopped;
        private DeviceInfo deviceInfo;
        /**
         * Sent as the last image id in each request; -1 until set, which longToBytes writes as
         * eight 0xFF bytes.
         */
        long lastImageId = -1;
        /**
         * Zero until loadSlicedMetadata sets it from the agent's metadata; runLoop connects to
         * this port.
         */
        private AtomicInteger port = new AtomicInteger();
        /**
         * 20 unless the agent's metadata supplies another value.
         */
        private AtomicInteger quality = new AtomicInteger(20);
        private ValeriaPipeline receiverThread = null;
        private Dimension screenSize = null;
        final ValeriaScreenshotSupplier owner = ValeriaScreenshotSupplier.this;

        ImageRetriever(DeviceInfo deviceInfo) {
            cacheSize = device.getPropertyIndex(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_CACHE_SIZE);
            chunkCache = new MruHashCache<>(CACHE_ID, cacheSize);
            latestImage = new AtomicReference<>();
            stopped = new AtomicBoolean(false);
            this.deviceInfo = deviceInfo;
        }

        public boolean isRunning() {
            return !stopped.get();
        }

        /**
         * Any failure, including metadata lookup, ends with setStop so isCapturing turns false and
         * forDevice builds a fresh supplier.
         */
        @Override
        public void run() {
            try {
                // Up to ten attempts to get the metadata; the streaming loop needs the port it
                // supplies.
                if (loadSlicedMetadata(10))
                    runLoop();
                else
                    log.error("Could not find out the port# listened by process valeria in cloud-agent " + host);
            } catch (Throwable e) {
                log.error("An error occurred in runLoop().", e);
            } finally {
                setStop();
            }
        }

        /**
         * Chosen by the device's compression property name; used only when the agent is too old
         * for JPEG.
         */
        private Decompressor getCompressionMethod() {
            String compressionMethod = device.getNameFor(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_COMPRESSION_METHOD);
            return Decompressor.fromName(compressionMethod);
        }

        /**
         * Device properties are read once per call, so a changed setting takes effect only in a
         * new retriever. Each pass of the loop is one connection; the loop repeats while the
         * retriever runs and returns after ten failed attempts in a row.
         */
        private void runLoop() {
            int failures = 0;
            AckQueue ackQueue = null;
            Boolean useJpeg = null;
            int retriesInTransition = device.getPropertyIndex(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_RETRIES_IN_TRANSITION);
            int transitionThreshold = device.getPropertyIndex(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_TRANSITION_THRESHOLD);
            int freeMemoryIfLessThan = device.getPropertyIndex(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_FREE_MEM_IF_LEFT_LESS);
            final byte windowSize = (byte)device.getPropertyIndex(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_WINDOW_SIZE);
            byte[] minutesToAbsorb = intToBytes(device.getPropertyIndex(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_ABSORB_FRAME_TIMEOUT));

            log.debug("Starting retrieving image chunks from " + host + ":" + port.get() + "; quality=" + quality.get());
            // This is a static field, so the value applies to every decoder in the process, not
            // just this device.
            YcrcbFrameDecoder.defaultRegion = device.getPropertyIndex(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_STAGE);
            do {
                Socket socket = null;
                DataInputStream socketIn;
                DataOutputStream socketOut;
                try {
                    socket = socketFactory.createSocket(host, port.get());
                    socketIn = new DataInputStream(socket.getInputStream());
                    socketOut = new DataOutputStream(socket.getOutputStream());
                    ackQueue = new AckQueue(100, socketOut);
                    // The agent's version decides whether JPEG frames without chunk caching are requested.
                    if (useJpeg == null) {
                        socketOut.writeByte(MessageType.MSG_REQUEST_VERSION.getCode());
                        socketOut.flush();
                        byte responseType = socketIn.readByte();
                        if (responseType != MessageType.MSG_RESPONSE_VERSION.getCode()) {
                            log.error("Unknown response " + responseType);
                            // Jumps to the loop condition without counting a failure, so an
                            // unexpected reply retries as long as the retriever runs.
                            continue;
                        }
                        // These values are read in the platform's native byte order, while request
                        // fields below are written big-endian.
                        long metadataOffset = readLong(socketIn);
                        int metadataLength = readInt(socketIn);
                        byte[] metaDataBytes = readBytes(socketIn, metadataLength);
                        // Agents at version 9.6 or later get JPEG frames with no chunk caching.
                        useJpeg = VersionUtils.isVersionAtLeast(new String(metaDataBytes), "9.6");
                    }
                    Decompressor compMethod = useJpeg ? Decompressor.create(CompressionMethod.JPEG_DONT_CACHE) : getCompressionMethod();
                    log.debug("compression method=" + compMethod);
                    // Reset only once the socket is open and the version known, so an attempt that
                    // gets this far and then fails counts as the first of a new run.
                    failures = 0;

                    long start = logElapsed(-1, null);
                    // Request fields in order: type byte, last image id as 8 bytes, cache capacity
                    // as 4, a byte 1, quality, the compression method's ordinal, two 96 ints,
                    // retries and threshold bytes, the absorb timeout, the frame interval and the
                    // window size. writeByte keeps only the low 8 bits of each int passed.
                    socketOut.writeByte(MessageType.MSG_REQUEST_SCREEN_DATA.getCode());
                    socketOut.write(longToBytes(lastImageId));
                    socketOut.write(intToBytes(chunkCache.getCapacity()));
                    socketOut.writeByte(1);
                    socketOut.writeByte(quality.get());
                    socketOut.writeByte(compMethod.getMethod().ordinal());
                    socketOut.write(intToBytes(96));
                    socketOut.write(intToBytes(96));
                    socketOut.writeByte(retriesInTransition);
                    socketOut.writeByte(transitionThreshold);
                    socketOut.write(minutesToAbsorb);
                    socketOut.writeInt((int) frameRateLimiter.get());
                    socketOut.write(windowSize);
                    socketOut.flush();
                    start = logElapsed(start, "Initial phase: %d ms");

                    receiverThread = new ValeriaPipeline();
                    if (useJpeg)
                        receiverThread.addStage(new ImageChunkReceiver(this, start, socketIn, ackQueue, compMethod));
                    else {
                        // Detaching the listener before reset keeps what reset discards from going
                        // to the previous connection's queue; a new CacheMgmtQueue bound to this
                        // connection's AckQueue is then attached.
                        chunkCache.setEvictionListener(null);
                        chunkCache.reset();
                        chunkCache.setEvictionListener(new CacheMgmtQueue(this, ackQueue));
                        receiverThread.addStage(new ChunkedImageDecoder(this, start, socketIn, ackQueue, compMethod));
                    }
                    // Both decoding paths end with the same metrics stage, which gets the
                    // free-memory threshold.
                    receiverThread.addStage(new ImageMetricsTask(this, freeMemoryIfLessThan));
                    receiverThread.start();
                    socketOut.close();
                    socketIn.close();
                    socket.close();
                } catch (IOException e) {
                    failures++;
                    if (failures >= 10) {
                        log.error("All " + failures + " attempts to connect to " + host + ":" + port.get() + " have failed.", e);
                        return;
                    }

                    log.info("An I/O exception occurred during attempt#" + failures + " to connect to socket " + host + ":" + port.get(), e);
                } finally {
                    // Stops this connection's acknowledgement queue whether the pass succeeded or
                    // threw.
                    if (ackQueue != null) ackQueue.stop();
                }
            } while (isRunning());
        }

        /**
         * Returns false, drawing nothing, when the chunk's raster is null or fetching it throws;
         * otherwise writes a chunkW by chunkH block at (topX, topY) with a row stride of chunkW.
         */
        final boolean drawChunk(BufferedImage image, int chunkH, int chunkW, YcrcbFrameDecoder chunk, int topX, int topY) {
            int[] chunkRaster = null;
            try {
                chunkRaster = chunk.get();
            } catch (Exception e) {
                log.error("An error occurred when trying to get  raster of chunk#" + chunk.getNum(), e);
            }
            if (chunkRaster == null) return false;
            image.setRGB(topX, topY, chunkW, chunkH, chunkRaster, 0, chunkW);
            return true;
        }

        /**
         * Copies the given image into a {@link PropertiedImage} when it has the frame's size,
         * otherwise creates an empty one of the frame's size.
         */
        PropertiedImage adaptImage(FrameHeader frame, BufferedImage img) {
            // Copying the raster means later drawing into the returned image leaves the source
            // image unchanged.
            if (img != null && img.getWidth() == frame.width && img.getHeight() == frame.height) {
                ColorModel colorModel = img.getColorModel();
                boolean isAlphaPreMultiplied = colorModel.isAlphaPremultiplied();
                WritableRaster raster = img.copyData(null);
                return new PropertiedImage(colorModel, raster, isAlphaPreMultiplied, imageHints);
            } else
                return new PropertiedImage(frame.width, frame.height, BufferedImage.TYPE_INT_ARGB, imageHints);
        }

        /**
         * Clears the chunk cache and marks the retriever stopped on each call; the pipeline abort
         * and the close log run only when stopped was already true before this call.
         */
        public void setStop() {
            chunkCache.clear();
            if (stopped.getAndSet(true)) {
                if (receiverThread != null)
                    receiverThread.abort(null);

                log.info("Closing image reader for " + deviceInfo);
            }
        }

        /**
         * Returns null when the screen size is unknown or the image already matches it; otherwise
         * the screen size in the image's orientation. Example: screen 750x1334 and a 667x375 image
         * give ratios 750/375 = 2 and 1334/667 = 2, so no error is logged and 1334x750 is
         * returned. A square image counts as portrait.
         */
        private Dimension getScaledDimension(BufferedImage image) {
            if (screenSize == null) {
                log.warn("We do not know the real dimensions of the screen, therefore, we will not scale the received image.");
                return null;
            }
            boolean isPortrait = image.getWidth() <= image.getHeight();
            int shortSide = isPortrait ? image.getWidth() : image.getHeight();
            int longSide = isPortrait ? image.getHeight() : image.getWidth();
            if (shortSide == screenSize.width && longSide == screenSize.height)
                return null;
            double epsilon = 0.0001;
            double widthRatio = screenSize.getWidth() / shortSide;
            double heightRatio = screenSize.getHeight() / longSide;
            if (Math.abs(widthRatio - heightRatio) > epsilon)
                log.error("The difference between ratios expected vs received is too far: "
                    + screenSize.getWidth() + "/" + shortSide + "=" + widthRatio + " vs "
                    + screenSize.getHeight() + "/" + longSide + "=" + heightRatio);
            return isPortrait ? screenSize : new Dimension(screenSize.height, screenSize.width);
        }

        /**
         * If scaling throws, the unscaled image is still published.
         */
        final void publishImage(BufferedImage image) {
            Dimension scaledDimension = getScaledDimension(image);
            if (scaledDimension != null) {
                try {
                    image = ImageUtils.fitInto(
                            image, scaledDimension.width, scaledDimension.height);
                } catch (Exception e) {
                    log.error("Failed to scale image from " + image.getWidth() + "x" + image.getHeight() +
                            " to " + scaledDimension.width + "x" + scaledDimension.height, e);
                }
            }

            latestImage.set(image);
            notifyListener();
        }

        /**
         * Frames are delivered only while running, so after setStop only close's explicit null
         * reaches the listener.
         */
        final synchronized void notifyListener() {
            if (screenListener != null && isRunning())
                screenListener.newScreen(latestImage.get());
        }

        /**
         * Returns the current time; a negative from or null format only starts a measurement, as
         * runLoop does with -1. After logging the time is read again so the next interval leaves
         * out the logging cost.
         */
        long logElapsed(long from, String msgFormat) {
            long now = System.currentTimeMillis();
            if (from >= 0 && msgFormat != null) {
                StringBuilder buffer = new StringBuilder();
                Formatter formatter = new Formatter(buffer, Locale.US);
                formatter.format(msgFormat, now - from);
                log.debug(buffer.toString());
                formatter.close();
                now = System.currentTimeMillis();
            }
            return now;
        }

        /**
         * Tries up to the given number of times, ending early once stopped. An I/O error or a null
         * result moves on to the next attempt with no delay; metadata without the isValeria marker
         * ends with false at once. For example, ten I/O errors end the loop with i = 10 and false.
         */
        private boolean loadSlicedMetadata(int iterations) {
            int i;
            Gson gson = new Gson();

            for (i = 0; i < iterations && !stopped.get(); ++i) {
                IosSlicedImage slicedImage;
                try {
                    log.debug("Trying to retrieve sliced-image json-meta-data");
                    slicedImage = screenClient.getOneSlicedImage();
                    if (slicedImage != null)
                        log.debug("Sliced-image json-meta-data=" + slicedImage.getJsonMetadata());
                } catch (IOException e) {
                    log.error("screenClient.getOneSlicedImage() ended with an I/O error.", e);
                    continue;
                }
                if (slicedImage != null) {
                    if (!slicedImage.getJsonMetadata().contains("isValeria")) {
                        log.error("screenClient.getOneSlicedImage() returned metadata that was not produced by class ValeriaScreenShoter.");
                        return false;
                    }
                    DataFromValeriaScreenShoter data =
                            gson.fromJson(slicedImage.getJsonMetadata(), DataFromValeriaScreenShoter.class);
                    log.debug("Sliced-image meta-data is as follows: " + data);
                    port.set(data.port);
                    quality.set(data.quality);
                    setScreenSize(data.width, data.height);
                    // When the metadata arrives with an image, that image is decoded and published
                    // at once.
                    if (data.loadedWithImage) {
                        try {
                            BufferedImage buffer = ImageIO.read(new ByteArrayInputStream(slicedImage.getSlicesData()));
                            publishImage(buffer);
                        } catch (IOException e) {
                            log.error("Failed to read image from the byte array of IosSlicedImage", e);
                        }
                    }
                    return true;
                }
                log.error("screenClient.getOneSlicedImage() returned null.");
            }
            log.error("screenClient.getOneSlicedImage() failed to return metadata after " + i + " attempts");
            return false;
        }

        /**
         * Stores the size with the shorter side as width, e.g. 2436x1125 becomes 1125x2436; a
         * non-positive side leaves the previous value.
         */
        private void setScreenSize(int width, int height) {
            if (width <= 0 || height <= 0)
                return;
            screenSize = (width < height) ? new Dimension(width, height) : new Dimension(height, width);
        }
    }

    // Reads eight bytes in the platform's native byte order.
    static long readLong(DataInputStream in) throws IOException {
        byte[] bytes = new byte[8];
        // readFully throws EOFException if the stream ends before eight bytes arrive.
        in.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getLong();
    }

    // Reads the given number of bytes, growing the buffer only as data arrives.
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        // A length of 0 returns an empty array without reading.
        if (length < 0)
            throw new IOException("Invalid length " + length);
        // With length 20000, each read takes at most 8192 bytes, so at least three reads are
        // needed.
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0)
                throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    // Reads four bytes in the platform's native byte order.
    public static int readInt(DataInputStream in) throws IOException {
        byte[] bytes = new byte[4];
        // On a little-endian platform the bytes 01 00 00 00 give 1.
        in.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getInt();
    }

    /**
     * Big-endian, unlike readInt, which uses native order.
     */
    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        putIntBytes(value, 0, bytes);
        return bytes;
    }

    // Writes the value big-endian into the four bytes of target starting at offset.
    public static void putIntBytes(int value, int offset, byte[] target) {
        // Example: 0x01020304 at offset 0 gives bytes 01 02 03 04; target needs four bytes from
        // offset on.
        for (int i = 3 + offset; i >= offset; i--) {
            target[i] = (byte) (value & 0xff);
            value >>>= 8;
        }
    }

    /**
     * Big-endian; for example -1 gives eight 0xFF bytes.
     */
    static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = bytes.length - 1; i >= 0; i--) {
            bytes[i] = (byte) (value & 0xffL);
            value >>>= 8;
        }
        return bytes;
    }
}
