/*
 * Builds new capability maps from a caller's map without changing it: copyOf and snapshot make the
 * same shallow copy, and withDefaults adds each capability's default where its key is missing. The
 * two report capabilities are handled apart, so a session gets report defaults only when it sets
 * one of them.
 */
package com.torlelin.image.agent.appium.backend.session2;

import static com.torlelin.image.agent.appium.AppiumCapability.REPORT_DIRECTORY;
import static com.torlelin.image.agent.appium.AppiumCapability.REPORT_FORMAT;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.torlelin.image.agent.appium.AppiumCapability;

public class CapabilityDefaults {
    public static Map<String, Object> copyOf(final Map<String, Object> caps) {
        Map<String, Object> copy = Maps.newHashMap();
        copy.putAll(caps);
        return copy;
    }

    public static Map<String, Object> snapshot(final Map<String, Object> caps) {
        Map<String, Object> copy = Maps.newHashMap();
        copy.putAll(caps);
        return copy;
    }

    public static Map<String, Object> withDefaults(final Map<String, Object> caps) {
        Map<String, Object> ret = Maps.newHashMap();
        ret.putAll(caps);

        // fill all capabilities with defaults, except the report ones
        List<AppiumCapability> reportRelated = Arrays.asList(REPORT_FORMAT, REPORT_DIRECTORY);
        for (AppiumCapability cap : AppiumCapability.values()) {
            // A key that is present keeps its value even when that value is null, and capabilities
            // whose default is null are never added.
            if (!reportRelated.contains(cap) && !ret.containsKey(cap.capName) && cap.defaultVal != null) {
                ret.put(cap.capName, cap.defaultVal);
            }
        }

        fillReportDefaults(ret);

        return ret;
    }

    private static void fillReportDefaults(final Map<String, Object> caps) {
        // Fills the report pair together: if only one is present the other gets its default, and
        // if neither is present neither is added.
        if (caps.containsKey(REPORT_DIRECTORY.capName) && !caps.containsKey(REPORT_FORMAT.capName)) {
            caps.put(REPORT_FORMAT.capName, REPORT_FORMAT.defaultVal);
        }
        if (!caps.containsKey(REPORT_DIRECTORY.capName) && caps.containsKey(REPORT_FORMAT.capName)) {
            caps.put(REPORT_DIRECTORY.capName, REPORT_DIRECTORY.defaultVal);
        }
    }
}
