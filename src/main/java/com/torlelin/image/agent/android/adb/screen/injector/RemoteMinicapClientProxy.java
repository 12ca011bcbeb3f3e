package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.AndroidMinicapService;
import com.torlelin.device.AgentRegistry;
import com.torlelin.device.ScreenModeSetter;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.ThreadUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Acts as a client for a remote minicap agent service.
 *
 */
public class RemoteMinicapClientProxy implements ScreenModeSetter, MinicapClient {
    /**
     * The Logger.
     */
    private static Logger log = Log4jConfig.getLogger(RemoteMinicapClientProxy.class);
    /**
     * The minicap service
     */
    private final AndroidMinicapService minicapService;
    /**
     * The minicap service (streaming)
     */
    private final AndroidMinicapService streamingMinicapService;

    /**
     * The serial number.
     */
    private final String serialNumber;
    /**
     * the minicap agent socket
     */
    private Socket client;
    /**
     * The image stream
     */
    private InputStream screenStream;
    /**
     * stop flag
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * image queue
     */
    private final BlockingQueue<BufferedImage> imageQueue = new ArrayBlockingQueue<>(1);
    /**
     * Minicap Agent host machine address
     */
    private final String host;
    /**
     * Minicap Agent port
     */
    private final int port;
    /**
     * The returned minicap serving port (used in minicap socket)
     */
    private int deviceServingPort;
    /**
     * Factory for the minicap agent socket
     */
    private AgentTargetedSocketFactory socketFactory;
    /**
     * secure connection
     */
    private final boolean secure;

    /**
     * Instantiates a new remote minicap client proxy.
     *
     * @param serialNumber the serial number
     * @param address      the minicap machine {host}:{port} address
     * @param secure       whether the connection is secure
     */
    public RemoteMinicapClientProxy(String serialNumber, String address, boolean secure) {
        this.serialNumber = serialNumber;
        this.secure = secure;
        // address format: host:port
        this.host = address.split(":")[0];
        // A missing ":" throws ArrayIndexOutOfBoundsException, and a non-numeric port throws
        // NumberFormatException.
        this.port = Integer.parseInt(address.split(":")[1]);
        // Control calls time out after 60 seconds, while the streaming client has 0, presumably
        // without a timeout, for a long-lived stream.
        minicapService = AgentManagementClientFactory.createMinicap(host, port, 60 * 1000, secure);
        streamingMinicapService = AgentManagementClientFactory.createMinicap(host, port, 0, secure);
    }

    /**
     * Start stream.
     *
     * @param quality     the quality
     * @param refreshRate the refresh rate
     */
    @Override
    public void startStream(int quality, int refreshRate) {
        try {
            // get port to be used by socket
            deviceServingPort = minicapService.getDeviceServingPort(serialNumber);
            // get socket factory
            socketFactory = new AgentTargetedSocketFactory(host, port, secure);
            startScreenStream(quality, refreshRate);
            log.info("created images stream for " + serialNumber + " with " + quality
                    + "% quality and rate of " + refreshRate);
        } catch (Exception ex) {
            String message = "Failed to init remote minicap connection";
            log.error(message, ex);
            // Every startup failure is turned into one InternalException, and the reader thread is
            // not started.
            throw new InternalException(null, message,
                    com.torlelin.image.agent.InternalException.INTERNAL_ERROR);
        }

        // start listener
        final Thread listener = new Thread(() -> {
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(screenStream);
            } catch (Exception e) {
                log.error("could not get images stream");
            }
            while (!stopped.get()) {
                try {
                    byte[] header = new byte[4];
                    // A return of -1 at the very start of a frame means the stream ended cleanly.
                    int read = in.read(header, 0, 4);
                    if (read >= 0) {
                        // A short header read is completed in a loop; an end-of-stream -1 in this
                        // loop would lower the count.
                        while (read < 4) {
                            read += in.read(header, read, 4 - read);
                        }
                        ByteBuffer bb = ByteBuffer.wrap(header);
                        // The frame length is a 4-byte big-endian int, the ByteBuffer default;
                        // e.g. 00 00 10 00 means 4096 bytes.
                        int size = bb.getInt();
                        if (size < 0) {
                            log.error("get minicap image size " + size);
                            stopped.set(true);
                            break;
                        }
                        byte[] imageBytes = readImageBytes(in, size);
                        BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(imageBytes));
                        if (null == bufferedImage) {
                            // Bytes that ImageIO cannot decode are dropped, and the next frame is
                            // read.
                            ThreadUtils.sleep(50);
                            continue;
                        }
                        offerImage(bufferedImage, 1000);
                    } else {
                        log.error("failed to read minicap remote image size, get stream input size " + read);
                        stopped.set(true);
                        break;
                    }
                } catch (Exception e) {
                    // A failure caused by release closing the socket is expected, so only failures
                    // while running are logged.
                    if (!stopped.get()) {
                        log.error("get minicap image exception ", e);
                        stopped.set(true);
                    }
                    break;
                }
            }
            log.debug("minicap remote listener " + serialNumber + " stopped");
        });
        listener.setName("minicap remote listener " + serialNumber);
        listener.start();
    }

    /**
     * Reads an image of the given size from the stream, growing the buffer as data arrives.
     *
     * @param in   the stream
     * @param size the number of bytes to read
     * @return the image bytes
     * @throws IOException on read failure or end of stream
     */
    private static byte[] readImageBytes(InputStream in, int size) throws IOException {
        // The initial capacity is capped at 64 KB so that a corrupt size does not allocate a huge
        // buffer up front.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 64 * 1024));
        byte[] chunk = new byte[8192];
        int remaining = size;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            // A stream that ends part-way through a frame is an error rather than a short image.
            if (n < 0) {
                throw new EOFException("minicap image stream ended");
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Prepare images stream from remote minicap service
     *
     * @param quality     the quality
     * @param refreshRate the refresh rate
     * @throws Exception on connection failure
     */
    private void startScreenStream(int quality, int refreshRate) throws Exception {
        boolean isCloud1010 = AgentRegistry.getInstance().hasAgentVersion(host + ":" + port, "10.9");
        // The raw socket path is used when http is configured or the agent lacks version 10.9;
        // otherwise the stream comes over HTTP.
        if (StudioConfiguration.getInstance2().getStringProperty(ProjectProperty.CLOUD_REMOTE_API_TYPE).equals("http") || !isCloud1010) {
            //create socket for streaming, not http
            try {
                client = socketFactory.createSocket(host, deviceServingPort);
            } catch (IOException e) {
                log.error("Could not create minicap agent socket", e);
                throw e;
            }
            BufferedOutputStream out = new BufferedOutputStream(client.getOutputStream());

            // get streams
            screenStream = client.getInputStream();

            // send udid
            byte[] udidArray = serialNumber.getBytes();
            // The request is the udid length as a 4-byte big-endian int, followed by the udid
            // bytes in the platform default charset.
            byte[] udidSizeArray = ByteBuffer.allocate(4).putInt(udidArray.length).array();

            out.write(udidSizeArray);
            out.write(udidArray);
            out.flush();
            // wait for minicap agent socket to create connection
            byte[] closed = new byte[1];
            BufferedInputStream in = new BufferedInputStream(screenStream);

            int handshake;
            while (((handshake = in.read(closed, 0, 1)) < 1) && (!stopped.get())) {
                if (handshake < 0) {
                    throw new EOFException("minicap agent socket closed before handshake");
                }
            }
            if (closed[0] == 0x76) {
                log.debug(serialNumber + " minicap agent socket already created");
            }
            // The screen connection is started only after the socket handshake, so frames go to a
            // listening socket.
            minicapService.startScreenConnection(serialNumber, quality, refreshRate, 1);
        } else {
            //create stream from HTTP
            screenStream = streamingMinicapService.createScreenStream(serialNumber, quality, refreshRate, 1);
        }
    }

    /**
     * Offer image.
     *
     * @param image   the image to offer
     * @param timeout the timeout in milliseconds
     */
    private void offerImage(final BufferedImage image, long timeout) {
        try {
            long timer = System.currentTimeMillis() + timeout;
            while (!stopped.get()) {
                // With a one-slot queue, the reader blocks here until the consumer takes the
                // previous image.
                if (imageQueue.offer(image, 50, TimeUnit.MILLISECONDS)) {
                    break;
                }
                // After the timeout the stale image is discarded so the newest frame wins; a
                // timeout of 0 or less waits with no limit.
                if (timeout > 0 && System.currentTimeMillis() >= timer) {
                    // clear queue from old images
                    imageQueue.clear();
                    imageQueue.offer(image, 50, TimeUnit.MILLISECONDS);
                    break;
                }
            }
        } catch (InterruptedException ex) {
            log.error("interruptablePut() is interrupted", ex);
        }
    }

    /**
     * Poll image.
     *
     * @param timeout the timeout in milliseconds
     * @return the buffered image
     */
    private BufferedImage pollImage(long timeout) {
        BufferedImage image = null;
        long timer = System.currentTimeMillis() + timeout;
        // check for closed stream or received image
        while (!stopped.get()) {
            try {
                image = imageQueue.poll(50, TimeUnit.MILLISECONDS);
                if (null == image) {
                    // Returns null after the timeout, or at once if the reader has stopped.
                    if (System.currentTimeMillis() > timer) {
                        // have not recieve a new screenshot during timeout
                        log.trace("Have not recieve a new screenshot during " + timeout + "ms");
                        break;
                    }
                    // have not recieve the new image yet - do wait
                    continue;
                } else {
                    break;
                }
            } catch (InterruptedException ex) {
                continue;
            }
        }
        return image;
    }

    /**
     * Screen capture.
     *
     * @return the image
     */
    @Override
    public BufferedImage getImage() {
        return pollImage(4000);
    }

    /**
     * Sets the refresh rate.
     *
     * @param refreshRate the new refresh rate
     */
    @Override
    public void setRefreshRate(int refreshRate) {
        if (minicapService != null) {
            minicapService.setScreenRefreshRate(serialNumber, refreshRate);
        }
    }

    /**
     * Sets the quality.
     *
     * @param quality the new quality
     */
    @Override
    public void setQuality(int quality) {
        if (minicapService != null) {
            minicapService.setScreenQuality(serialNumber, quality);
        }
    }

    /**
     * Release.
     */
    @Override
    public void release() {
        stopped.set(true);
        try {
            // The stop flag is set first so the reader thread treats the socket close as expected.
            minicapService.stopScreenConnection(serialNumber);
        } catch (Exception e) {
            log.debug("failed to stop android minicap service", e);
        }
        try {
            if (client != null) {
                client.close();
            }
            screenStream = null;
        } catch (Exception e) {
            // do nothing on purpose
        }
        AgentManagementClientFactory.closeClient(minicapService);
        AgentManagementClientFactory.closeClient(streamingMinicapService);
    }

    /**
     * Checks if is alive.
     *
     * @return true, if is alive
     */
    @Override
    public boolean isAlive() {
        // Alive only until release or a reader failure sets the stop flag.
        return !stopped.get();
    }

    @Override
    public void setScreenMode(ScreenRunMode mode) {
        if (mode == ScreenRunMode.RATE_500 || mode == ScreenRunMode.RATE_3000) {
            log.trace("MinicapClientProxyRemote.setScreenMode() is not yet implemented");
        } else {
            log.warn("MinicapClientProxyRemote.setScreenMode(" + mode + ") is not supported");
        }
    }
}
