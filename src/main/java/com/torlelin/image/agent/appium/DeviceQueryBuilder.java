/*
 * Turns a capability map into a device query of @key='value' terms joined by " and ", renaming
 * known capability keys to server attribute names through a fixed mapping and dropping the rest. A
 * UDID entry overrides every other entry, and a UDID shaped like a simulator UUID also adds an
 * emulator term. When nothing maps, the query is "*".
 */
package com.torlelin.image.agent.appium;

import com.torlelin.ios.simulator.IosSimulatorControl;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

class DeviceQueryBuilder {
    /**
     * Capability key to server attribute name; map entries whose key is absent here never reach
     * the query.
     */
    private static final Map<Object, Object> DEVICE_CAPABILITY_MAPPING = ImmutableMap.builder()
            .put(CapabilityNames.PLATFORM_NAME, "os")
            .put(ExtraCapabilityNames.ST_DEVICE_NAME, "name")
            .put(CapabilityNames.PLATFORM_VERSION, "version")
            .put(CapabilityNames.UDID, "serialnumber")

            .put(ExtraCapabilityNames.DEVICE_MANUFACTURE, "manufacture")
            .put(ExtraCapabilityNames.DEVICE_MODEL, "model")
            .put(ExtraCapabilityNames.DEVICE_LOCATION, "location")

            .put(ExtraCapabilityNames.DEVICE_CATEGORY, "category")
            .put(ExtraCapabilityNames.DEVICE_WITH_AUDIO, "audio")

            .build();

    private static String formatQueryTerm(String key, String value) {
        boolean isVersionNumber = ExtraCapabilityNames.PLATFORM_VERSION_NUMBER.equals(key);
        return String.format(isVersionNumber ? "@%s=%s" : "@%s='%s'", key, value);
    }

    /**
     * A null map gives a null query rather than "*".
     */
    public static String toDeviceQuery(Map<String, Object> capabilitiesMap) {
        if (capabilitiesMap == null) {
            return null;
        }

        // If a UDID is specified, ignore all other capabilities.
        capabilitiesMap = reduceToUdid(new HashMap<>(capabilitiesMap));

        // reduceToUdid was handed a copy, so the caller's map is left unchanged; terms collect
        // here keyed by server attribute name.
        Map<String, Object> serverCapabilitiesMap = new HashMap<>();

        for (Map.Entry<Object, Object> entry : DEVICE_CAPABILITY_MAPPING.entrySet()) {
            String appiumCapability = entry.getKey().toString();
            String serverCapability = entry.getValue().toString();
            Object capability = capabilitiesMap.get(appiumCapability);

            if (capability != null) {
                if (CapabilityNames.PLATFORM_NAME.equals(appiumCapability)) {
                    // Lowercased, so "Android" becomes the term @os='android'.
                    capability = capability.toString().toLowerCase();
                } else if (ExtraCapabilityNames.ST_DEVICE_NAME.equals(appiumCapability)) {
                    // The device name is written without its "adb:" or "ios_app:" prefix.
                    capability = stripDevicePrefix(capabilitiesMap.get(ExtraCapabilityNames.ST_DEVICE_NAME).toString());
                } else if (CapabilityNames.UDID.equals(appiumCapability)) {
                    // A UUID-shaped UDID adds emulator with the string "true", quoted like any
                    // other term, alongside the serialnumber term.
                    Optional.ofNullable(capability)
                            .map(Object::toString)
                            .filter(IosSimulatorControl::isUuid)
                            .ifPresent(xyz -> serverCapabilitiesMap.put("emulator", "true"));
                }

                serverCapabilitiesMap.put(serverCapability, capability);
            }
        }

        // Reached when the map is empty or none of its keys are in the mapping.
        if (serverCapabilitiesMap.size() == 0) {
            return "*";
        } else if (serverCapabilitiesMap.size() == 1) {
            Map.Entry<String, Object> entry = serverCapabilitiesMap.entrySet().iterator().next();
            return formatQueryTerm(entry.getKey(), entry.getValue().toString());
        } else {
            // For {platformName: "Android", platformVersion: "9"} this gives "@os='android' and
            // @version='9'", with the terms in HashMap iteration order, which is not fixed.
            return String.join(" and ", serverCapabilitiesMap.entrySet().stream()
                    .map((entry) -> formatQueryTerm(entry.getKey(), entry.getValue().toString()))
                    .collect(Collectors.toList()));
        }
    }

    /**
     * Prefixes are matched case-insensitively: "ADB: Pixel" becomes "Pixel", cut after the first
     * colon and trimmed.
     */
    private static String stripDevicePrefix(String name) {
        if (name.toLowerCase().startsWith("adb:")) {
            return name.substring(name.indexOf(":") + 1).trim();
        } else if (name.toLowerCase().startsWith("ios_app:")) {
            return name.substring(name.indexOf(":") + 1).trim();
        } else {
            return name;
        }
    }

    /**
     * If the udid key is present with a null value, the reduced map holds only that null, nothing
     * maps, and the query becomes "*".
     */
    private static Map<String, Object> reduceToUdid(Map<String, Object> capabilitiesMap) {
        if (capabilitiesMap.containsKey(CapabilityNames.UDID)) {
            Map<String, Object> reducedMap = new HashMap<>();
            reducedMap.put(CapabilityNames.UDID, capabilitiesMap.get(CapabilityNames.UDID));
            return reducedMap;
        } else {
            return capabilitiesMap;
        }
    }
}
