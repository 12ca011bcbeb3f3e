package com.torlelin.monitor.energy;

import com.torlelin.device.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * A recorder that writes the energy samples of each monitored application to a CSV writer.
 * The recorder doesn't know the monitoring logic, only collects and stores the samples
 * when a monitor is activated.
 */
public class EnergyRecorder {

    private final Logger _log = Logger.getLogger(EnergyRecorder.class);

    private final Map<String, CsvSampleWriter> csvWriters;
    private final EnergyMonitor monitor;

    public EnergyRecorder(final Device device) {
        csvWriters = new HashMap<>();
        monitor = EnergyMonitorRegistry.INSTANCE.getOrCreate(device);
    }

    /**
     * Start energy monitoring for a given app package.
     * The time of collection is limited by the device polling interval
     * In iOS the interval is hardcoded to 1000ms.
     * in Android it's controlled by device monitor.
     */
    public void startRecording(final String applicationId) {
        _log.debug("Start energy monitoring for application: " + applicationId);
        // true makes the first sample add a header row below the application ID line.
        final CsvSampleWriter csvCreator = new CsvSampleWriter(true);
        csvCreator.writeLine(Arrays.asList(applicationId));

        // Restarting an application replaces its writer; the old one is detached and its file
        // deleted.
        final CsvSampleWriter previousOne = csvWriters.put(applicationId, csvCreator);
        if (null != previousOne) {
            _log.warn("a CSV creator was created for application " + applicationId + " when a previous one exists");
            monitor.removeListener(applicationId, previousOne);
            previousOne.cleanup();
        }
        monitor.addListener(applicationId, csvCreator);
    }

    /**
     * CSV texts of all applications are joined with line separators; the order follows the HashMap
     * and is not fixed.
     */
    public String getCsvContents() {
        return csvWriters.values()
                .stream()
                .map(CsvSampleWriter::toString)
                .collect(Collectors.joining(System.lineSeparator()));
    }

    public void stopAll() {
        // A copy of the keys is iterated so the map is not walked while removals may happen.
        new ArrayList<>(csvWriters.keySet()).forEach(this::stopRecording);
        // cleanup all writers
        csvWriters.values().forEach(CsvSampleWriter::cleanup);
        csvWriters.clear();
    }

    //
    // private methods
    //

    private void stopRecording(final String applicationId) {
        final CsvSampleWriter csvCreator = csvWriters.get(applicationId);
        if (null == csvCreator) {
            _log.debug("No CSV energy data collector for given application " + applicationId);
            return;
        }
        monitor.removeListener(applicationId, csvCreator);
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
