/*
 * Screen capture source for one iOS device, kept at most once per DeviceInfo in a map guarded by
 * the class lock. getInstance reuses a stored instance while its capture is alive, otherwise
 * stores a new one and connects it outside the lock. connect builds a ScreenClientAdapter, splits
 * the device's unique id into host and port, and starts the inherited capture with that adapter in
 * three roles. Decoded screens reach the listener set through setListener, which the adapter and
 * the data reader read.
 */
package com.torlelin.device.ios;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.ios.screen.ScreenCapture;
import com.torlelin.device.ios.screen.ScreenListener;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

public class IosScreenshotSupplier extends ValeriaJpegScreenshotSupplier implements ScreenCapture {

    /**
     * Entries are added by getInstance and removed by ScreenClientAdapter.release, both under the
     * class lock.
     */
    static final Map<DeviceInfo, IosScreenshotSupplier> instances = new HashMap<>();

    public static IosScreenshotSupplier getInstance(DeviceInfo deviceInfo, Dimension size) {
        IosScreenshotSupplier instance;
        synchronized (IosScreenshotSupplier.class) {
            instance = instances.get(deviceInfo);
            if (instance != null && instance.isCapturing()) {
                return instance;
            }
            // A dead or missing instance is replaced; if connect below throws, the new instance
            // stays in the map.
            instance = new IosScreenshotSupplier();
            instances.put(deviceInfo, instance);
        }
        instance.connect(deviceInfo, size);

        return instance;
    }

    private IosScreenshotSupplier() {
        super();
    }

    @Override
    public void setQuality(int i) {
        log.warn("setImageQuality method not implemented");
    }

    private synchronized void connect(final DeviceInfo device, Dimension size) {
        ScreenClientAdapter connection = new ScreenClientAdapter(this, device);

        try {
            log.debug("Initializing ValeriaScreenshotSupplierNew for device " + device.getSerialNumber());
            connection.started();
            // the unique id has the form host:port
            String[] splits = device.getUniqueId().split(":");
            remotePort = Integer.parseInt(splits[1]);
            host = splits[0];
            // The same adapter is passed as connection, settings and frame listener.
            super.startWithDimension(connection, connection, connection, size);
            connection.finished();
            log.debug("Finished initializing ValeriaScreenshotSupplierNew for device " + device.getSerialNumber());
        } catch (Exception ex) {
            connection.error(ex);
            log.error("Could not connect to device on " + device.getUniqueId(), ex);
            throw new RuntimeException("Could not create connection to device screen");
        }

    }

    @Override
    public synchronized void setListener(ScreenListener listener) {
        this.screenListener = listener;
    }

    @Override
    public boolean isCapturing() {
        // Capture counts as running only while isAlive reports true, which decides whether
        // getInstance reuses this instance.
        return isAlive();
    }

    /**
     * Read by ScreenClientAdapter and ScreenDataReader without taking this object's lock; null
     * means no consumer, and frames are then not read.
     */
    ScreenListener screenListener;

}
