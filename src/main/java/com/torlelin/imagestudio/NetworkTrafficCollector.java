/*
 * Runs one NetworkRateCollector per device serial number on a cached thread pool. It registers
 * itself with DeviceManager and stops a device's collector when the device is removed, goes
 * offline or becomes unreserved. The device most recently started is the current one and is polled
 * every 700 ms; the rest are polled every 3000 ms. Collectors remove themselves from the shared
 * map when their loop ends, which frees the key for a new start.
 */
package com.torlelin.imagestudio;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkTrafficCollector implements DeviceListener
{

    /**
     * Poll intervals that getInterval returns for the current device and for all others.
     */
    private final int activeIntervalMs = 700;
    private final int idleIntervalMs = 3000;
    private Device currentDevice;
    private ExecutorService executor;
    Map<String, NetworkRateCollector> collectors;

    public NetworkTrafficCollector()
    {
        this.setCurrentDevice(null);
        collectors = new ConcurrentHashMap<>();
        // ExtractMultipleListener is passed as the pool's ThreadFactory.
        executor = Executors.newCachedThreadPool(new ExtractMultipleListener());
        DeviceManager.getInstance().addDeviceListener(this);
    }

    /**
     * start collecting network statistics from a single device. can be called for
     * multiple devices but if reporter is already collecting statistics for
     * certain device will have no effects.
     *
     * @param device the requested active device from where statistics should be
     * collected
     */
    public synchronized void startCollecting(Device device)
    {
        setCurrentDevice(device);

        // one thread for each device 
        String key = device.getDeviceInfo().getSerialNumber();
        // Because the method is synchronized, this check and the put are one step, so two calls
        // for one serial number cannot start two collectors; a call for a device already running
        // only makes it current.
        if (collectors.get(key) == null)
        {
            NetworkRateCollector renderer = new NetworkRateCollector(this, device);
            collectors.put(key, renderer);
            renderer.setTask(executor.submit(renderer));
        }
    }

    private synchronized void setCurrentDevice(Device device)
    {
        this.currentDevice = device;
    }

    public int getInterval(Device device)
    {
        // Compares by reference, so only the Device object last started gets the fast interval.
        return (currentDevice != null && currentDevice == device) ? activeIntervalMs : idleIntervalMs;
    }

    public void stopNetworkTraffic()
    {
        // Slows every collector to 3000 ms but stops none.
        setCurrentDevice(null);
    }

    @Override
    public void deviceEdited(Device device)
    {
    }

    /**
     * Only signals the collector; its map entry goes when its run loop exits.
     */
    public void terminateDevice(Device device)
    {
        NetworkRateCollector render = collectors.get(device.getDeviceInfo().getSerialNumber());
        if (render != null)
        {
            render.stop();
        }
    }

    @Override
    public void deviceAdded(Device device)
    {
    }

    @Override
    public void deviceRemoved(Device device)
    {
        terminateDevice(device);
    }

    @Override
    public void deviceStatusChange(Device device, DeviceStatus status)
    {
        // Other statuses leave the collector running.
        switch (status)
        {
            case Offline:
                terminateDevice(device);
                break;
            case Unreserved:
                terminateDevice(device);
                break;
        }

    }

    @Override
    public void stopRecording(Device device)
    {
    }

    public void shutdown()
    {
        try
        {
            // shutdownNow interrupts running collectors, which then take their interruption path;
            // any exception here is ignored.
            executor.shutdownNow();
        }
        catch (Exception ignored)
        {
        }
    }

    final String threadName(Device device)
    {
        return "NV data collector thread - " + device.getFullName() + " device";
    }

    String errorMessage(Exception ex)
    {
        // Interruption gets a fixed message; other exceptions give their own message, which may be
        // null.
        if (ex instanceof InterruptedException)
        {
            return "Failed to collect network traffic";
        }
        return ex.getMessage();
    }

}
