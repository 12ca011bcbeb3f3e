package com.torlelin.monitor.samples;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One measurement of a monitor: its values by name, and as a row under getParameterNames.
 */
public interface Sample {
    List<String> getAsList();

    Map<String, String> getAsMap();

    long getTimestampMillis();

    List<String> getParameterNames();

    /** The sample time as local date and time, to the millisecond. */
    default String getFormattedTimestampFromMillis() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(getTimestampMillis()));
    }
}
