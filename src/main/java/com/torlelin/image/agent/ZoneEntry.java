/*
 * Holds final references to a zone entry's zone, device type, OS version, value and tags; equality
 * and hashing use the first four only.
 */
package com.torlelin.image.agent;

public class ZoneEntry {

    public final String zone;
    public final String deviceType;
    public final String osVersion;
    public final String value;
    public final String[] tags;


    public ZoneEntry(String zone, String deviceType, String osVersion, String value, String[] tags) {
        this.deviceType = deviceType;
        this.zone = zone;
        this.osVersion = osVersion;
        this.value = value;
        this.tags = tags;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ZoneEntry that = (ZoneEntry) o;

        if (zone != null ? !zone.equals(that.zone) : that.zone != null) return false;
        if (deviceType != null ? !deviceType.equals(that.deviceType) : that.deviceType != null) return false;
        if (osVersion != null ? !osVersion.equals(that.osVersion) : that.osVersion != null) return false;
        // zone, deviceType and osVersion may be null, but value must not, because equals and
        // hashCode call it directly. Entries that differ only in tags are equal.
        return value.equals(that.value);
    }

    @Override
    public int hashCode() {
        int result = zone != null ? zone.hashCode() : 0;
        result = 31 * result + (deviceType != null ? deviceType.hashCode() : 0);
        result = 31 * result + (osVersion != null ? osVersion.hashCode() : 0);
        // Uses the same four fields as equals, so equal entries always hash alike.
        result = 31 * result + value.hashCode();
        return result;
    }
}
