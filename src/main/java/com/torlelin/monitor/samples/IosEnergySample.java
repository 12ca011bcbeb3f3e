/*
 * Parses an iOS energy report in property-list form into a sample row. fromString reads the plist
 * and expects a single top-level entry, one per process. From that entry's nested dictionary it
 * copies any of six known energy metrics as strings and passes them with a timestamp to the
 * constructor. The constructor builds a row of a formatted date followed by the six values in
 * fixed order. getParameterNames gives the matching header, built once and shared by all
 * instances.
 */
package com.torlelin.monitor.samples;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ValueHolder;
import com.torlelin.utils.DontObfuscate;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

@DontObfuscate
public class IosEnergySample implements Sample {

    protected static final Logger _log = Logger.getLogger(IosEnergySample.class);

    private static final List<String> sampleKeys = Arrays.asList("energy.CPU", "energy.location", "energy.GPU", "energy.networking", "energy.overhead", "energy.cost");
    private static final ValueHolder<List<String>> columnNames = new ValueHolder<>();

    private final Map<String, String> data;
    private final List<String> dataList;
    private final long timestampMillis;

    public IosEnergySample(Map<String, String> data, long timestampMillis) {
        this.data = data;
        // Missing metrics only log a warning; the row shows them as "NA" instead of failing.
        if(!data.keySet().containsAll(sampleKeys)) {
            _log.warn("A sample was missing some of the metrics. Keys were: "+data.keySet());
        }

        // Adds the timestamp under the empty-string key to the caller's map, so it also appears in
        // getAsMap and toString.
        this.data.put("", Long.toString(timestampMillis));
        this.timestampMillis = timestampMillis;

        this.dataList = sampleKeys.stream().map(k -> data.getOrDefault(k, "NA")).collect(Collectors.toList());
        // Index 0 holds the date so that the row lines up with the "Date" header column.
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
        if (columnNames.isEmpty()) {
            synchronized (columnNames) {
                if (columnNames.isEmpty()) {
                    List<String> list = new ArrayList<>();
                    list.add("Date");
                    list.addAll(sampleKeys);
                    columnNames.set(list);
                }
            }
        }
        return columnNames.get();
    }

    public static IosEnergySample fromString(String sample,long timestamp) {
        // getBytes uses the platform default charset.
        ByteArrayInputStream bais = new ByteArrayInputStream( sample.getBytes() );
        try {
            NSDictionary root = (NSDictionary) PropertyListParser.parse(bais);
            // A root with zero keys or with several keys is rejected as an error.
            if(1 != root.allKeys().length) {
                String msg = "Expected a sampling for a single pid";
                _log.error(msg);
                throw new InternalException(null, msg, InternalException.INTERNAL_ERROR);
            }

            // If the single entry is not a dictionary, the cast fails and the error is logged and
            // rethrown below as InternalException.
            NSDictionary samplingForPid = (NSDictionary) root.get(root.allKeys()[0]);

            Map<String, String> actualData = sampleKeys.stream()
                    .filter(key -> samplingForPid.containsKey(key))
                    .collect(Collectors.toMap(key -> key, key -> samplingForPid.get(key).toString()));

            return new IosEnergySample(actualData, timestamp);
        } catch (Exception e) {
            // The raw input is logged only at trace level, before the error itself.
            _log.trace("Failed to parse ios energy sample: " + sample);
            String msg = "Error encountered while parsing a sample";
            _log.error(msg, e);
            throw new InternalException(e, msg, InternalException.INTERNAL_ERROR);
        }

    }

    public static IosEnergySample fromString(String sample) {
        return fromString(sample, System.currentTimeMillis());
    }

    @Override
    public String toString() {
        return "Timestamp: " + getFormattedTimestampFromMillis() + ", samples: " + getAsMap();
    }
}
