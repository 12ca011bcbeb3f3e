/*
 * Turns a map of battery metrics into a sample row with a fixed column order. extractEnergySample
 * copies whichever of the four metrics are present as strings, stamps the current time and passes
 * them to the constructor. The constructor builds the row as a formatted date followed by the four
 * battery values. getParameterNames supplies the matching header, which all instances share.
 */
package com.torlelin.monitor.samples;

import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.MonitorMetric;
import com.torlelin.utils.ValueHolder;
import com.torlelin.utils.DontObfuscate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

@DontObfuscate
public class AndroidEnergySample implements Sample {

    protected static final Logger _log = Logger.getLogger(AndroidEnergySample.class);

    /**
     * sampleKeys and sampleKeysNames must name the same metrics in the same order, since one
     * filters the input and the other orders the row and header.
     */
    static final List<MonitorMetric> sampleKeys = Arrays.asList(MonitorMetric.BATTERY_WIFI, MonitorMetric.BATTERY_SCREEN, MonitorMetric.BATTERY_REST, MonitorMetric.BATTERY_TOTAL);
    static final List<String> sampleKeysNames = Arrays.asList(MonitorMetric.BATTERY_WIFI.keyName(), MonitorMetric.BATTERY_SCREEN.keyName(), MonitorMetric.BATTERY_REST.keyName(), MonitorMetric.BATTERY_TOTAL.keyName());

    static final ValueHolder<List<String>> columnNames = new ValueHolder<>();

    final Map<String, String> data;
    final List<String> dataList;
    final long timestampMillis;

    public AndroidEnergySample(Map<String, String> data, long timestampMillis) {
        this.data = data;
        // Writes the timestamp under the empty-string key into the map that was passed in, so the
        // caller's map is changed too.
        this.data.put("", Long.toString(timestampMillis));
        this.timestampMillis = timestampMillis;

        // A metric absent from the map becomes "0.0"; for example, WIFI=1.5 and TOTAL=3.0 alone
        // give the row [date, 1.5, 0.0, 0.0, 3.0].
        this.dataList = sampleKeysNames.stream().map(k -> data.getOrDefault(k, "0.0")).collect(Collectors.toList());
        dataList.add(0, getFormattedTimestampFromMillis());
    }

    @Override
    public List<String> getAsList() {
        return dataList;
    }

    @Override
    public Map<String, String> getAsMap() {
        return data;
    }

    @Override
    public long getTimestampMillis() {
        return timestampMillis;
    }


    @Override
    public List<String> getParameterNames() {
        // Double-checked lazy init: the header list is built once for the class and then returned
        // to every instance.
        if (columnNames.isEmpty()) {
            synchronized (columnNames) {
                if (columnNames.isEmpty()) {
                    List<String> list = new ArrayList<>();
                    list.add("Date");
                    list.addAll(sampleKeysNames);
                    columnNames.set(list);
                }
            }
        }
        return columnNames.get();
    }

    public static AndroidEnergySample extractEnergySample(Map<MonitorMetric, Double> batteryData) {
        try {

            Map<String, String> actualData = sampleKeys.stream()
                    .filter(key -> batteryData.containsKey(key))
                    .collect(Collectors.toMap(key -> key.keyName(), key -> batteryData.get(key).toString()));

            return new AndroidEnergySample(actualData, System.currentTimeMillis());
        } catch (Exception e) {
            String msg = "Error encountered while parsing a sample";
            _log.error(msg, e);
            throw new InternalException(e, msg, InternalException.INTERNAL_ERROR);
        }

    }
}
