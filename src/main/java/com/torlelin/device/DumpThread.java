/*
 * Runs one background daemon thread per device that captures UI dumps on demand and hands the
 * latest one to waiting callers. requestDump starts the thread on first use, wakes the producer
 * through producerLock and waits on consumerLock. run captures at most every 500 ms while requests
 * keep arriving and idles on producerLock otherwise. captureDump tags each dump with the running
 * app, reuses cached entries by dump source, and publishes latestSnapshot and lastDumpTime under
 * consumerLock.
 */
package com.torlelin.device;

import com.torlelin.config.ProductConfig;
import com.torlelin.data.LRUMap;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DumpThread extends Thread {
    /**
     * The producer keeps capturing for 15 s after the latest request before it idles.
     */
    private static final long APP_CHECK_TIMEOUT = 15000;
    private static final long MIN_DUMP_INTERVAL = 500;

    private long lastRequestTime = 0;
    private long lastDumpTime = 0;

    private IndexedDeviceEntry latestSnapshot = null;
    /**
     * Static, so all device threads share this cache, which is created with size 20.
     */
    private static Map<String, IndexedDeviceEntry> dumpCache = LRUMap.createLRUMap(20);

    private final Object producerLock = new Object();
    private final Object consumerLock = new Object();

    /**
     * A weak reference so this thread does not keep a released Device reachable; each use re-reads
     * it and treats null as unavailable.
     */
    private final WeakReference<Device> deviceRef;
    private final Logger log = Logger.getLogger(DumpThread.class);

    private boolean stopRequested = false;
    private boolean paused = false;
    private volatile boolean isRunning = false;

    DumpThread(Device device) {
        super("dump.thread." + device.getDeviceInfo().getSerialNumber());
        this.setDaemon(true);
        this.deviceRef = new WeakReference<>(device);

        // In automation-only mode, each new thread replaces the shared cache with an empty one,
        // dropping the entries of every device.
        if (ProductConfig.automationOnly) {
            dumpCache = LRUMap.createLRUMap(20);
        }
    }

    private boolean isDeviceAvailable() {
        Device device = deviceRef.get();

        return device != null &&
                !device.getState().equals(DeviceStatus.Error) &&
                !device.getState().equals(DeviceStatus.Offline);
    }

    public UiNode getDump(long timestamp, long timeout) {
        if (!isDeviceAvailable()) return null;

        IndexedDeviceEntry entry = requestDump(timestamp, timeout);

        return entry != null ? entry.dumpType : null;
    }

    public IndexedDeviceEntry requestDump(long timestamp, long timeout) {
        // Synchronized so that start runs only once; calling start a second time on a Thread
        // throws IllegalThreadStateException.
        synchronized (this) {
            if (!isRunning) {
                this.start();
                this.isRunning = true;
            }
        }

        if (!isDeviceAvailable()) return null;

        lastRequestTime = System.currentTimeMillis();
        long lastKnownDumpTime = lastDumpTime;

        synchronized (producerLock) {
            try {
                producerLock.notifyAll();
            } catch (Exception e) {
                log.error("", e);
                throw e;
            }
        }

        synchronized (consumerLock) {
            // The timestamp argument acts as a maximum age: with 1000 and a dump taken 400 ms ago,
            // the cached snapshot is returned without waiting.
            if (lastDumpTime + timestamp > System.currentTimeMillis()) {
                return latestSnapshot;
            }

            try {
                if (timeout > 0L) consumerLock.wait(timeout);

                // A timeout of zero or less skips waiting. Null is returned when no new dump was
                // published since this call began, as on timeout or shutdown.
                if (lastKnownDumpTime == lastDumpTime) {
                    return null;
                }

                return latestSnapshot;
            } catch (InterruptedException e) {
                log.error("", e);
            }
        }

        return null;
    }

    public void run() {
        while (true) {
            try {
                // Idle until a request arrives when the device is unavailable, paused or not recently asked for a dump
                if (!isDeviceAvailable() ||
                        paused ||
                        lastRequestTime + APP_CHECK_TIMEOUT < System.currentTimeMillis()) {

                    // Any wake-up leads to one capture, so a request made while paused still
                    // yields one fresh dump; stopRequested is checked only here.
                    synchronized (producerLock) {
                        producerLock.wait();
                        if (stopRequested) return;
                    }
                }

                long dumpTime = System.currentTimeMillis();
                long timeElapsed = dumpTime - lastDumpTime;
                // For example, 200 ms after the last dump the thread first sleeps 300 ms.
                if (timeElapsed < MIN_DUMP_INTERVAL) {
                    ThreadUtils.sleep(MIN_DUMP_INTERVAL - timeElapsed);
                }

                captureDump();

            } catch (Exception e) {
                log.error("Error in producer dump thread", e);
            }
        }
    }

    private void captureDump() {
        Device device = deviceRef.get();
        if (device == null) return;
        long dumpTime = System.currentTimeMillis();
        UiNode dump = null;
        dump = device.dumpScreen(DumpOptions.builder().setVisibleOnly(true).build());

        if (dump == null) {
            throw new InternalException(null, "dump is null", InternalException.DEVICE_INTERACTION);
        }

        // Stays "default" when the device is neither an AdbDevice nor an IosDevice, or when the
        // app-info lookup throws before assigning.
        String activity = "default";
        Map<?, ?> appInfoMap;
        try {
            if (device instanceof AdbDevice) {
                appInfoMap = ((AdbDevice) device).getProperties();
                activity = (String) appInfoMap.get("activity");
                if (activity == null) {
                    activity = (String) appInfoMap.get("application");
                }

            } else if (device instanceof IosDevice) {
                appInfoMap = ((IosDevice) device).getAppInfo();
                activity = (String) appInfoMap.get(AppInfoKey.BUNDLE_DYSPLAY_NAME);
                if (activity == null) {
                    activity = (String) appInfoMap.get(AppInfoKey.BUNDLE_IDENTIFIER);
                }
            }

        } catch (Exception e) {
            log.warn("Failed to get running app info", e);
        }

        // The dump's own activity is kept only when it has one and no app name was found.
        if (dump.getActivity() == null || !"default".equals(activity)) {
            ((DefaultDumpNode) dump).setActivity(activity);
        }

        // In Chrome mode, the nodes that setChildren puts into textNodes are released once it
        // returns.
        if (device.isChromeMode()) {
            List<UiNode> textNodes = new LinkedList<>();
            AbstractArrayResource.getInstance().setChildren(dump, textNodes);

            textNodes.forEach(UiNode::release);
        }

        IosDumpNode.markOnScreen(dump, device.getDeviceRectangle());
        IosDumpNode.markTopFromRoot(dump);

        // A dump whose source matches a cached one reuses that older entry instead of an entry
        // built from the new dump.
        IndexedDeviceEntry dumpEntry = dumpCache.get(dump.getSource());

        if (dumpEntry == null) {
            dumpEntry = new IndexedDeviceEntry(dump.getSource(), dump, dumpTime, device);
            dumpCache.put(dump.getSource(), dumpEntry);
        }

        synchronized (consumerLock) {
            latestSnapshot = dumpEntry;
            lastDumpTime = dumpTime;
            consumerLock.notifyAll();
        }
    }

    /**
     * Wakes the producer so run can return, and wakes any callers blocked in requestDump, which
     * then return null unless a dump arrived.
     */
    void shutdown() {
        synchronized (producerLock) {
            stopRequested = true;
            producerLock.notifyAll();
        }

        synchronized (consumerLock) {
            consumerLock.notifyAll();
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
