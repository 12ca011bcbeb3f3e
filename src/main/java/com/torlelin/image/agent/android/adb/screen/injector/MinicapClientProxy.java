package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.IDevice;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.ScreenModeSetter;
import com.torlelin.device.android.CommandRunner;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.android.UiAutomatorScreenClient;
import com.torlelin.device.android.minicap.AgentFactory;
import com.torlelin.device.android.minicap.IMinicapClientListener;
import com.torlelin.device.android.minicap.MinicapService;
import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.AbstractLambdaLogger;
import com.torlelin.utils.ThreadUtils;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * Acts as an adapter for {@code MinicapService} and initializes it lazily.
 *
 */
public class MinicapClientProxy implements ScreenModeSetter, MinicapClient {
    /** The Constant Logger. */
    private static final AbstractLambdaLogger log = AbstractLambdaLogger.getLogger(MinicapClientProxy.class);

    /** The released flag. */
    private AtomicBoolean released = new AtomicBoolean(false);

    /** The device. */
    private final IDevice device;

    /** The source. */
    private final DeviceLogger source;

    /** The minicap service state */
    private MinicapState state = MinicapState.NEVER_ATTEMPTED_TO_CREATE_MINICAP_CLIENT;

    /** The minicap agent factory. */
    private AgentFactory factory;

    /**
     * The listener registered with minicap.
     */
    private IMinicapClientListener listener;

    /** The latest draw received from minicap. */
    final AtomicReference<ScreenDraw> latestDraw = new AtomicReference<>();

    /** The index of last draw. */
    private AtomicInteger lastDrawIndex = new AtomicInteger(-1);

    /** The refresh rate. */
    long refreshRate = 0L;

    /** The options. */
    private final CommandRunner options;

    /** The serial number. */
    private final String serialNumber;

    /** The Constant unavailableSerials. */
    private static Collection<String> unavailableSerials = Collections.synchronizedList(new ArrayList<>());

    /**
     * Instantiates a new minicap client proxy.
     *
     * @param source       the source
     * @param device       the device
     * @param serialNumber the serial number
     * @param options      the options
     */
    MinicapClientProxy(final DeviceLogger source, final IDevice device, final String serialNumber,
            final CommandRunner options) {
        this.source = source;
        this.device = device;
        this.options = options;
        this.serialNumber = serialNumber;

        this.listener = createListener();
    }

    /**
     * Creates the listener.
     *
     * @return the minicap client listener
     */
    private IMinicapClientListener createListener() {
        return new MinicapListener(this);
    }

    /**
     * Start stream.
     *
     * @param quality     the quality
     * @param refreshRate the refresh rate
     */
    @Override
    public void startStream(final int quality, final int refreshRate) {
        // Register the listener with the refresh rate
        withMinicap(minicap -> minicap.waitForState(listener, refreshRate));
        // Follow with quality
        setQuality(quality);
        this.refreshRate = refreshRate;
    }

    /**
     * Sets the refresh rate.
     *
     * @param refreshRate the new refresh rate
     */
    @Override
    public synchronized void setRefreshRate(final int refreshRate) {
        // register the new listener before removing the old one
        final IMinicapClientListener newListener = createListener();
        // The new listener is registered before the old one is handed off, so frames keep arriving
        // while the rate changes.
        withMinicap(minicap -> minicap.waitForState(newListener, refreshRate));
        withMinicap(minicap -> minicap.hasState(listener));
        // Only after both calls succeed is the new listener kept; if either throws, the old
        // listener stays current.
        listener = newListener;
        this.refreshRate = refreshRate;
    }

    /**
     * Sets the quality.
     *
     * @param quality the new quality
     */
    @Override
    public void setQuality(final int quality) {
        withMinicap(minicap -> minicap.isOrientationSupported(quality));
    }

    /**
     * Gets the image.
     *
     * @return the image
     */
    @Override
    public BufferedImage getImage() {
        // The wait deadline is one refresh period from now; with refreshRate 0 the loop runs once
        // and returns the current draw without waiting.
        long timeout = System.currentTimeMillis();
        BufferedImage image = null;
        timeout += refreshRate;
        try {
            // Check that there was a frame change
            ScreenDraw draw;
            do {
                draw = latestDraw.get();
                if (draw != null) {
                    int idx = draw.getIndex();
                    // getAndSet records this index as seen, so a second call for the same frame
                    // keeps polling until a new index arrives or time runs out.
                    if (idx != lastDrawIndex.getAndSet(idx)) {
                        break;
                    }
                }
                // Polls about ten times per period, e.g. every 50 ms for a 500 ms rate.
                ThreadUtils.sleep(refreshRate / 10);
            } while (System.currentTimeMillis() < timeout);

            // On timeout the last draw is still decoded even when its index has not changed; null
            // is returned only if no frame has ever arrived.
            if (draw != null) {
                image = UiAutomatorScreenClient.decodeDraw(draw, true);
            }

        } catch (Exception ex) {
            // ignore exceptions after the client has been released
            if (!released.get()) {
                log.error("Could not decompress a JPEG byte-buffer", ex);
            }
        }
        return image;
    }

    /**
     * Release.
     */
    @Override
    public void release() {
        // The flag is set first so errors from a getImage call still in progress are silenced.
        released.set(true);
        // Passing false opens no new agent just to release one.
        MinicapService minicap = obtainMinicap(false);
        if (minicap != null) {
            minicap.hasState(listener);
        }
    }

    /**
     * Checks if is alive.
     *
     * @return true, if is alive
     */
    @Override
    public boolean isAlive() {
        return state.equals(MinicapState.CREATED_A_MINICAP_CLIENT);
    }

    /**
     * With minicap.
     *
     * @param <R>      the generic type
     * @param function the function
     * @return the function's result
     */
    private <R> R withMinicap(final Function<MinicapService, R> function) {
        final MinicapService minicap = obtainMinicap(true);
        if (null != minicap) {
            // Any exception thrown by the function reaches the caller unchanged.
            return function.apply(minicap);
        }
        final String message = "Could not get or create minicap for device#" + serialNumber
                + " to fulfill an operation";
        log.error(message);
        // Callers get an exception, never null, when no service can be obtained.
        throw new InternalException(new NullPointerException(message), message, InternalException.DEVICE_INTERACTION);
    }

    /**
     * Obtain minicap.
     *
     * @param createIfNeeded the create if needed
     * @return the minicap service, or null
     */
    private MinicapService obtainMinicap(final boolean createIfNeeded) {
        MinicapService minicap = null;

        // A serial in the shared static list is skipped by every proxy instance, not just the one
        // whose attempt failed.
        if (state != MinicapState.DONT_EVER_ATTEMPT_TO_CREATE_MINICAP_CLIENT
                && !unavailableSerials.contains(serialNumber)) {
            factory = AgentFactory.getInstance();
            minicap = (createIfNeeded)
                    ? factory.openAgent(serialNumber, source, device, options)
                    : factory.openAgent(serialNumber, options);

            if (null == minicap) {
                // Only a failed first attempt that was allowed to create marks the device
                // unavailable; a later failure after a success leaves the state unchanged.
                if (createIfNeeded && state == MinicapState.NEVER_ATTEMPTED_TO_CREATE_MINICAP_CLIENT) {
                    // mark the client as permanently unavailable
                    state = MinicapState.DONT_EVER_ATTEMPT_TO_CREATE_MINICAP_CLIENT;
                    unavailableSerials.add(serialNumber);
                }
            } else {
                state = MinicapState.CREATED_A_MINICAP_CLIENT;
            }
        }
        return minicap;
    }

    @Override
    public void setScreenMode(ScreenRunMode mode) {
        if (mode == ScreenRunMode.RATE_500 || mode == ScreenRunMode.RATE_3000) {
            log.trace("MinicapClientProxy.setScreenMode() is not yet implemented");
        } else {
            log.warn("MinicapClientProxy.setScreenMode(" + mode + ") is not supported");
        }
    }
}
