package com.torlelin.monitor;

import com.torlelin.cloudagent.api.IosDeviceResourceInfo;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.utils.ThreadUtils;

/**
 * Loops until the monitor's stop field is true. On each pass it fetches the agent's latest
 * resource info for the device and forwards it to the sample sink, with its time adjusted by
 * toDeviceSample.
 */
class RemoteIosPollerThread extends Thread {
    final RemoteIosDeviceMonitor monitor;

    RemoteIosPollerThread(final RemoteIosDeviceMonitor monitor, final String name) {
        super(name);
        this.monitor = monitor;
    }

    @Override
    public void run() {
        while (!monitor.stop) {
            try {
                IosDeviceResourceInfo iosDeviceResourceInfo = null;
                final Device device = DeviceManager.getInstance().findDevice(monitor.deviceId);
                if (device != null) {
                    final DeviceStatus state = device.getState();
                    // The agent is only queried in the Ready or Open states; otherwise the pass
                    // just sleeps. The service is reconnected when it is null.
                    if (state == DeviceStatus.Ready || state == DeviceStatus.Open) {
                        if (monitor.iosService == null) {
                            monitor.iosService = monitor.connectIosService();
                        }
                        if (monitor.iosService != null) {
                            iosDeviceResourceInfo = monitor.iosService.getDeviceLastResourceInfo(monitor.deviceId);
                        }
                    }
                }
                if (iosDeviceResourceInfo != null) {
                    monitor.sampleSink.onValue(monitor.toDeviceSample(iosDeviceResourceInfo));
                }
            } catch (Exception e) {
                // Failures are logged at debug without the exception, and the loop goes on.
                RemoteIosDeviceMonitor._log.debug("Exception caught during RemoteIosDeviceMonitorHandler poller loop");
            } finally {
                // Sleeping in finally makes failed passes wait too, and the interval is re-read on
                // each pass.
                ThreadUtils.sleep(monitor.pollIntervalMillis.get());
            }
        }
        // Clearing under the deviceId lock lets a later start() create a fresh poller.
        synchronized (monitor.deviceId) {
            monitor.pollerThread = null;
        }
    }
}
