/*
 * Connects to a remote agent for one device serial and keeps two object streams: a monitor stream
 * carrying MonitorData (monitor values, orientation, foreground package and activity) and an
 * optional image stream carrying ScreenData with encoded screenshots. Each stream is read by its
 * own background thread through a class-filtered ObjectInputStream; monitor values go to the
 * DeviceMonitor and the orientation notifier, while decoded images go into a one-slot queue that
 * pollImage drains. Streams come either from the management service or from a direct socket with a
 * length-prefixed serial handshake, depending on configuration and the agent version. The shared
 * stopped flag ends both readers and both queue loops, while setScreenEnabled starts and stops the
 * screen listener on its own.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.cloudagent.api.MonitorData;
import com.torlelin.cloudagent.api.ScreenData;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.AgentRegistry;
import com.torlelin.device.ValueChangeListener;
import com.torlelin.device.android.OrientationNotifier;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorManager;
import com.torlelin.utils.ThreadUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class UiAutomatorInjector {
    private static Logger log = Log4jConfig.getLogger(UiAutomatorInjector.class);

    private final String serialNumber;
    private final AndroidDevicesService devicesService;

    private InputStream monitorStream;
    private InputStream imageStream;

    private final DeviceMonitor monitor;
    /**
     * Shared stop flag, set by stop or by the first unexpected read error in either reader thread;
     * once set it ends both reader loops, putImage and pollImage.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Capacity one, so at most one frame waits; putImage replaces a stale frame after its timeout.
     */
    private final BlockingQueue<BufferedImage> imageQueue = new ArrayBlockingQueue<>(1);
    /**
     * -1 until the first monitor message, so the first reported orientation always counts as a
     * change and reaches the notifier.
     */
    private final AtomicInteger orientation = new AtomicInteger(-1);
    /**
     * Both app fields are written by the monitor thread from each message and stay null until one
     * arrives.
     */
    private String currentPackage;
    private String currentActivity;
    private Thread screenThread;
    /**
     * True while a screen reader thread should run; start and stop change it under lock.
     */
    private final AtomicBoolean screenListening = new AtomicBoolean(false);
    private final Lock lock = new ReentrantLock();
    private OrientationNotifier rotationState;
    private final AndroidDevicesService androidService;
    private AgentTargetedSocketFactory socketFactory;

    private final String host;
    private final int port;
    private final boolean secure;

    /**
     * Only stores settings and builds clients; no stream is opened until startListeners or
     * setScreenEnabled.
     */
    public UiAutomatorInjector(final String address, final int port, final boolean secure, String serialNumber, AndroidDevicesService androidDeviceService) {
        this.rotationState = new OrientationNotifier();
        this.serialNumber = serialNumber;
        this.devicesService = androidDeviceService;
        this.host = address;
        this.port = port;
        this.secure = secure;
        androidService = AgentManagementClientFactory.createAndroidService(address, port, 0, secure);
        monitor = DeviceMonitorManager.getInstance().getMonitor(serialNumber);

        this.socketFactory = new AgentTargetedSocketFactory(address, port, secure);
    }

    /**
     * The monitor listener always starts and throws InternalException if its connection fails; the
     * screen listener starts only on request.
     */
    public void startListeners(final boolean startImageListener, final DeviceLogger logger) {
        startMonitorListener(logger);
        if (startImageListener) {
            startScreenListener(logger);
        }
    }

    private void startMonitorListener(final DeviceLogger logger) {
        try {
            logger.logInfo("3. Init uiautomator monitor listener");
            connectMonitorStream();
            log.info("created monitor stream for " + serialNumber);
        } catch (final Exception e) {
            logger.logException("3. Init uiautomator monitor listener", "Failure", e);
            final String msg = "Failed to init remote uiautomator monitor listener connection";
            log.error(msg, e);
            throw new InternalException(null, msg, com.torlelin.image.agent.InternalException.INTERNAL_ERROR);
        }
        // Reader loop: each non-null message updates the monitor, the orientation and the
        // foreground app; a null object is followed by a 50 ms pause.
        final Thread thread = new Thread(() -> {
            ObjectInputStream objectInputStream = null;
            try {
                objectInputStream = createObjectInputStream(monitorStream);
            } catch (Exception e) {
                log.error("could not get images stream");
            }
            while (!stopped.get()) {
                try {
                    MonitorData monitorData = (MonitorData) objectInputStream.readObject();
                    if (monitorData == null) {
                        ThreadUtils.sleep(50L);
                        continue;
                    }
                    monitor.onValue(monitorData.getData());
                    if (monitorData.getOrientation() != orientation.get()) {
                        log.debug("Remote device " + serialNumber + " orientation changed from " + orientation.get()
                                + " to " + monitorData.getOrientation());
                        orientation.set(monitorData.getOrientation());
                        rotationState.setOrientation(orientation.get());
                    }
                    currentActivity = monitorData.getCurrentAppActivity();
                    currentPackage = monitorData.getCurrentAppPackage();
                } catch (final Exception e) {
                    // An error while not stopped is logged once and sets stopped, which also ends
                    // the screen reader and the queue loops; errors after stop, such as from
                    // closed streams, are not logged.
                    if (!stopped.get()) {
                        log.error("get uiautomator monitor image exception ", e);
                        stopped.set(true);
                    }
                }
            }
            log.debug("uiautomator monitor remote listener " + serialNumber + " stopped");
        });
        thread.setName("uiautomator monitor remote listener " + serialNumber);
        thread.start();
        logger.logDetails("3. Init uiautomator monitor listener", "Success");
    }

    @SneakyThrows
    private void connectImageStream() {
        if (shouldUseRemoteStream()) {
            imageStream = androidService.createScreenStream(serialNumber);
        } else {
            int remoteImageServicePort = androidService.getUiautomatorImagesServicePort();
            Socket streamingUiAutomatorSocket;
            try {
                streamingUiAutomatorSocket = socketFactory.createSocket(host, remoteImageServicePort);
            } catch (IOException e) {
                String errorMessage = "Could not create uiautomator agent socket";
                log.error(errorMessage, e);
                throw new InternalException(e, errorMessage, InternalException.INTERNAL_ERROR);
            }
            // Handshake: a 4-byte big-endian length, then the serial bytes in the platform
            // charset; an 8-byte serial is sent as 00 00 00 08 followed by those bytes.
            BufferedOutputStream sockOutputStream = new BufferedOutputStream(streamingUiAutomatorSocket.getOutputStream());
            imageStream = streamingUiAutomatorSocket.getInputStream();
            byte[] serialNumBytes = serialNumber.getBytes();
            sockOutputStream.write(ByteBuffer.allocate(4).putInt(serialNumBytes.length).array());
            sockOutputStream.write(serialNumBytes);
            sockOutputStream.flush();
            byte[] buffer = new byte[1];
            // A fixed 300 ms pause comes before reading the one-byte reply.
            ThreadUtils.sleep(300L);
            BufferedInputStream sockInputStream = new BufferedInputStream(imageStream);
            // Waits for a one-byte reply and throws at end of stream. It exits early when stopped,
            // in which case buffer may still hold 0.
            int read;
            while ((read = sockInputStream.read(buffer, 0, 1)) < 1 && !stopped.get()) {
                if (read < 0) {
                    throw new IOException("uiautomator image agent socket closed during handshake");
                }
            }
            // A reply of 118 is only logged; either way the service is then told to start the
            // screen connection.
            if (buffer[0] == 118) {
                //socket is alreadyCreated
                log.debug(serialNumber + " uiautomator image agent socket already created");
            }
            androidService.startUIAutomatorScreenConnection(serialNumber);
        }
        log.info("created images stream for " + serialNumber);
    }

    /**
     * Same transport choice and handshake as connectImageStream, applied to the monitor port and
     * monitorStream.
     */
    @SneakyThrows
    private void connectMonitorStream() {
        if (shouldUseRemoteStream()) {
            monitorStream = androidService.createMonitorsStream(serialNumber);
        } else {
            int remoteMonitoringServicePort = androidService.getUiautomatorMonitorServicePort();
            final Socket monitoringSocket;
            try {
                monitoringSocket = socketFactory.createSocket(host, remoteMonitoringServicePort);
            } catch (final IOException e) {
                final String errorStr = "Could not create uiautomator agent socket";
                log.error(errorStr, e);
                throw new InternalException(e, errorStr, InternalException.INTERNAL_ERROR);
            }

            BufferedOutputStream socketOutputStream = new BufferedOutputStream(monitoringSocket.getOutputStream());
            monitorStream = monitoringSocket.getInputStream();
            byte[] serialNumBytes = serialNumber.getBytes();
            socketOutputStream.write(ByteBuffer.allocate(4).putInt(serialNumBytes.length).array());
            socketOutputStream.write(serialNumBytes);
            socketOutputStream.flush();
            byte[] buffer = new byte[1];
            ThreadUtils.sleep(300L);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(monitorStream);
            int read;
            while ((read = bufferedInputStream.read(buffer, 0, 1)) < 1 && !stopped.get()) {
                if (read < 0) {
                    throw new IOException("uiautomator monitor agent socket closed during handshake");
                }
            }
            // As in the image handshake, 118 is only logged before the monitor connection is
            // started.
            if (buffer[0] == 118) {
                //socket is alreadyCreated
                log.debug(serialNumber + " uiautomator monitor agent socket already created");
            }
            androidService.startUIAutomatorMonitorConnection(serialNumber);
        }
    }

    /**
     * Deserialization is limited to single-letter primitive array codes, a few JDK packages and
     * com.torlelin classes. Any other class raises InvalidClassException, which ends the reader
     * loop.
     */
    private static ObjectInputStream createObjectInputStream(final InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Leading array markers are stripped before the check: "[[I" becomes "I" and
                // passes as a one-letter code, and "[Ljava.lang.String;" becomes
                // "java.lang.String;" and passes by package.
                final String name = desc.getName().replaceFirst("^\\[+L?", "");
                if (name.length() == 1
                        || name.startsWith("java.lang.")
                        || name.startsWith("java.util.")
                        || name.startsWith("java.math.")
                        || name.startsWith("java.time.")
                        || name.startsWith("com.torlelin.")) {
                    return super.resolveClass(desc);
                }
                throw new InvalidClassException(desc.getName(), "Unsupported class in agent stream");
            }
        };
    }

    /**
     * Read on every call, so the image and monitor connections each decide on their own. The
     * remote stream is used only when the configured API type is not "http" and the registry's
     * version check for host:port against "11.2" passes.
     */
    private boolean shouldUseRemoteStream() {
        final String apiType = StudioConfiguration.getInstance2().getStringProperty(ProjectProperty.CLOUD_REMOTE_API_TYPE);
        final boolean isHttp = apiType.equals("http");
        final boolean isAgentVersionGreaterThan = AgentRegistry.getInstance().hasAgentVersion(host + ":" + port, "11.2");
        return !isHttp && isAgentVersionGreaterThan;
    }

    /**
     * Double-checked start: the fast path skips locking, and the check is repeated under the lock.
     * screenListening is set before connecting and cleared again if the start fails, so later calls
     * can retry.
     */
    private void startScreenListener(final DeviceLogger logger) {
        if (screenListening.get()) {
            return;
        }
        try {
            lock.lock();
            if (screenListening.get()) {
                return;
            }
            if (logger != null) {
                logger.logInfo("4. Init uiautomator screen listener");
            }
            screenListening.set(true);
            connectImageStream();
            // The reader loop also checks screenListening, so stopScreenListener ends it while the
            // monitor listener keeps running.
            screenThread = new Thread(() -> {
                ObjectInputStream objectInputStream = null;
                try {
                    objectInputStream = createObjectInputStream(imageStream);
                } catch (Exception e) {
                    log.error("could not get images stream");
                }
                while (!stopped.get() && screenListening.get()) {
                    try {
                        ScreenData screenData = (ScreenData) objectInputStream.readObject();
                        if (screenData == null) {
                            ThreadUtils.sleep(50L);
                            continue;
                        }

                        // Each frame's bytes are decoded with ImageIO and queued with a 1 s limit;
                        // this thread blocks while the slot stays full.
                        putImage(ImageIO.read(new ByteArrayInputStream(screenData.getImage())), 1000);
                    } catch (final Exception e) {
                        if (!stopped.get() && screenListening.get()) {
                            log.error("get uiautomator screen reader image exception ", e);
                            stopped.set(true);
                        }
                    }
                }
                log.debug("uiautomator screen reader remote listener " + serialNumber + " stopped");
            });
            screenThread.setName("uiautomator screen reader remote listener " + serialNumber);
            screenThread.start();
            if (logger != null) {
                logger.logDetails("4. Init uiautomator screen listener", "Success");
            }
        } catch (final Exception e) {
            screenListening.set(false);
            if (logger != null) {
                logger.logException("4. Init uiautomator screen listener", "Failure", e);
            }
            final String msg = "Failed to init remote uiautomator listener connection";
            log.error(msg, e);
            throw new InternalException(null, msg, com.torlelin.image.agent.InternalException.INTERNAL_ERROR);
        } finally {
            // Unlock runs on every path, including the early return inside the lock.
            lock.unlock();
        }
    }

    /**
     * The flag is cleared first, then the stream is closed so a blocked readObject fails and the
     * loop exits without setting stopped.
     */
    private void stopScreenListener() {
        if (!screenListening.get()) {
            return;
        }
        try {
            lock.lock();
            if (!screenListening.get()) {
                return;
            }

            screenListening.set(false);
            IOUtils.closeQuietly(imageStream);
            // The interrupt wakes a waiting putImage, which logs the InterruptedException and
            // drops that frame; the loop then sees screenListening false and exits.
            screenThread.interrupt();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Offers in 50 ms attempts until the frame is queued or stopped is set. Once timeout has
     * passed with the slot still full, the old frame is cleared and this one offered once more;
     * with a timeout of zero or less it keeps retrying. With 1000 ms and no consumer, the stale
     * frame is replaced after about one second.
     */
    private void putImage(final BufferedImage image, final long timeout) {
        try {
            final long start = System.currentTimeMillis();
            while (true) {
                if (stopped.get()) {
                    break;
                }
                if (imageQueue.offer(image, 50, TimeUnit.MILLISECONDS)) {
                    break;
                }
                //buffer is full
                if (timeout <= 0 || System.currentTimeMillis() < start + timeout) {
                    continue;
                }
                imageQueue.clear();
                imageQueue.offer(image, 50, TimeUnit.MILLISECONDS);
                break;
            }

        } catch (final InterruptedException e) {
            log.error("interruptablePut() is interrupted", e);
        }
    }

    /**
     * Polls in 50 ms steps and returns the first frame, or null once timeout has passed or stopped
     * is set; an interrupt is swallowed and polling goes on. A timeout of zero still makes one 50
     * ms attempt.
     */
    public BufferedImage pollImage(final long timeout) {
        BufferedImage image = null;
        final long start = System.currentTimeMillis();
        while (!stopped.get()) {
            try {
                image = imageQueue.poll(50, TimeUnit.MILLISECONDS);
                if (image == null) {
                    if (System.currentTimeMillis() > start + timeout) {
                        log.debug("Have not recieve a new screenshot during " + timeout + "ms");
                        break;
                    }
                    continue;
                }
                break;
            } catch (final InterruptedException e) {
            }
        }
        return image;
    }

    /**
     * Setting stopped before closing the streams lets the readers exit without logging when their
     * blocked reads fail; screenListening is left unchanged.
     */
    public void stop() {
        stopped.set(true);
        IOUtils.closeQuietly(monitorStream);
        IOUtils.closeQuietly(imageStream);
    }

    /**
     * Returns the counter that the monitor thread keeps updating.
     */
    public AtomicInteger getOrientation() {
        return orientation;
    }

    public String getCurrentAppPackage() {
        return currentPackage;
    }

    public String getCurrentAppActivity() {
        return currentActivity;
    }

    /**
     * Starting passes no logger, so no step messages are written; both directions return at once
     * when the listener is already in the requested state.
     */
    public void setScreenEnabled(final boolean screenEnabled) {
        if (screenEnabled) {
            startScreenListener(null);
        } else {
            stopScreenListener();
        }
    }

    /**
     * Listeners are added to the notifier that the monitor thread updates whenever the orientation
     * changes.
     */
    public void setDeviceListener(final ValueChangeListener valueChangeListener) {
        if (rotationState != null) {
            rotationState.addListener(valueChangeListener);
        }
    }
}
