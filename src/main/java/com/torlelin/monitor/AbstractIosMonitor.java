/*
 * Turns a raw iOS resource-usage sample, whose info text is a property list, into a
 * DeviceMonitorSample with one "total" CPU/memory entry plus one entry per recognised app process.
 * Subclasses supply the device's apps through getDeviceApps, keyed by lowercase executable name; a
 * process whose command's first word is not a key in that map is skipped. Memory is reported in
 * megabytes and CPU values are capped at 100. Parse problems are logged rather than thrown, so the
 * caller still gets a sample holding whatever was added before the problem.
 */
package com.torlelin.monitor;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.torlelin.device.ValueListener;
import com.torlelin.device.ios.ResourceUsageSample;
import com.torlelin.device.ios.AppInfo;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public abstract class AbstractIosMonitor extends DeviceMonitorBase {
    private static final Logger _log = Logger.getLogger(AbstractIosMonitor.class);
    private static final int BYTES_PER_MB = 1024 * 1024;

    /**
     * Receives samples pushed by the subclasses and their poller threads.
     */
    protected ValueListener sampleSink;
    /**
     * Shared and mutable, so pollers read the current interval on every cycle.
     */
    protected AtomicLong pollIntervalMillis;


    protected AbstractIosMonitor(final String deviceId, final ValueListener sampleSink, final AtomicLong pollIntervalMillis) {
        super(deviceId);
        this.sampleSink = sampleSink;
        this.pollIntervalMillis = pollIntervalMillis;
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    protected abstract Map<String, AppInfo> getDeviceApps(final String deviceId);


    /**
     * rawSample must be a ResourceUsageSample; its time is copied, then its info text is parsed
     * into CPU and memory entries.
     */
    @Override
    public DeviceMonitorSample collectSample(final Object rawSample) {
        ResourceUsageSample t = null;
        try {
            t = (ResourceUsageSample) rawSample;
        } catch (final Exception e) {
            _log.error("Could not cast rawSample to InstrumentsConnectionWrapper.IosResourceInfo");
        }


        final DeviceMonitorSample sam = new DeviceMonitorSample();
        sam.setTime(t.getTime());

        final String info = t.getInfo();
        try {
            // Parsed from the platform-default bytes of the info text; a top-level object that is
            // not a dictionary only logs an error, leaving the sample with just its time.
            final NSObject object = PropertyListParser.parse(info.getBytes());
            if (object instanceof NSDictionary) {
                final NSDictionary dictionary = (NSDictionary) object;
                Double totalCpu = parseDouble("CPUTotalLoad", dictionary);
                //is it better to use CPUTotalLoad or CPUUsage/CPUCount ??
                final Double wiredMemory = parseDouble("PhysicalMemoryWired", dictionary);
                final Double activeMemory = parseDouble("PhysicalMemoryActive", dictionary);
                // Wired plus active bytes, left at 0 if either key is missing; e.g. 104857600
                // wired + 52428800 active = 157286400 bytes, reported below as 150.0 MB.
                Double totalMem = 0.0;
                if (wiredMemory != null && activeMemory != null) {
                    totalMem = wiredMemory + activeMemory;
                }
                if (totalCpu == null) {
                    totalCpu = 0.0;
                }
                // Out-of-range readings are capped rather than dropped; e.g. 130.5 becomes 100.0.
                if (totalCpu > 100.0) {
                    _log.debug("Got total CPU usage illegal value: " + totalCpu);
                    totalCpu = 100.0;
                }
                sam.addCpuAndMemoryMeasurement("total", totalCpu, totalMem / BYTES_PER_MB);


                final NSObject processObj = dictionary.get("Processes");
                if (processObj != null && processObj instanceof NSArray) {
                    // The app map is fetched once per sample, and only when a Processes array is
                    // present.
                    final Map<String, AppInfo> deviceAppsCache = getDeviceApps(deviceId);

                    final NSArray array = (NSArray) processObj;
                    for (int i = 0; i < array.count(); ++i) {
                        final NSObject obj = array.objectAtIndex(i);
                        if (obj instanceof NSDictionary) {
                            final NSDictionary appDict = (NSDictionary) obj;

                            final String commandMetaData = appDict.get("Command").toString();

                            if (commandMetaData == null || commandMetaData.trim().isEmpty()) {
                                _log.warn("Cannot detect the package name from process plist str=" + obj.toString());
                                continue;
                            }
                            // Only the first space-separated word of the command is used; e.g.
                            // "MyApp -flag" gives "MyApp", looked up as "myapp".
                            String packageValue = commandMetaData.split(" ")[0];

                            if (deviceAppsCache.get(packageValue.toLowerCase()) != null) {

                                final AppInfo appInfo = deviceAppsCache.get(packageValue.toLowerCase());
                                // The entry is reported under the app's bundle id, falling back to
                                // the command's first word when the bundle id is null or blank.
                                packageValue = appInfo.getBundleId();

                                if (packageValue == null || packageValue.trim().isEmpty()) {
                                    packageValue = commandMetaData.split(" ")[0];
                                }

                                Double cpuVal = parseDouble("CPUUsage", appDict);
                                if (cpuVal == null) {
                                    cpuVal = 0.0;
                                }

                                if (cpuVal > 100.0) {
                                    _log.debug("Got CPU usage illegal value for app " + packageValue + "+ : " + cpuVal);
                                    cpuVal = 100.0;
                                }
                                Double memVal = parseDouble("ResidentSize", appDict);
                                if (memVal == null) {
                                    // This exception reaches the outer catch, so the remaining
                                    // processes are dropped while entries already added stay in
                                    // the returned sample.
                                    throw new IllegalStateException("Could not parse memory sample: " + appDict.toASCIIPropertyList());
                                }
                                sam.addCpuAndMemoryMeasurement(packageValue, cpuVal, memVal / BYTES_PER_MB);
                            }
                        }
                    }
                } else {
                    _log.error("Error parsing plist of iOS monitors data. Could not find Processes section");
                }
            } else {
                _log.error("Error parsing plist of iOS monitors data.");
            }
        } catch (final Exception e) {
            _log.error("Error parsing plist of iOS monitors data.", e);
        }
        return sam;
    }

    /**
     * Returns null when the key is absent or its text is not a number (logged as a warning), so
     * callers choose their own default.
     */
    private Double parseDouble(final String key, final NSDictionary dictionary) {
        Double val = null;
        final NSObject obj = dictionary.get(key);
        if (obj != null) {
            try {
                val = new Double(obj.toString());
            } catch (final NumberFormatException e) {
                _log.warn("Could not parse double with key=" + key + " strValue=" + obj.toString());
            }
        }
        return val;
    }


}
