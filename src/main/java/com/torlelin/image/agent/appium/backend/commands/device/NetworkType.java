package com.torlelin.image.agent.appium.backend.commands.device;

/**
 * Bitmask: 0001 (1) is Airplane Mode, so no other connection is allowed. Otherwise: 0010 (2) is WiFi, 0100 (4) is Data.
 */
public enum NetworkType {
    NONE(0, "", "None"),
    AIRPLANE(1, "airplane_mode", "Airplane Mode"),
    WIFI(2, "wifi", "WiFi"),
    DATA(4, "mobile_data", "Mobile Data"),
    ALL(6, "", "All");

    /**
     * ALL is 6, the combination of WIFI 2 and DATA 4.
     */
    final int bitMask;
    final String keyName;//Key name passed to the controller's network connection calls
    public final String toString;

    NetworkType(int bitMask, String keyName, String toString) {
        this.keyName = keyName;
        this.bitMask = bitMask;
        this.toString = toString;
    }

    /**
     * Only the exact values 0, 1, 2 and 4 map to their own type. Any other number, such as 3 or 7,
     * becomes ALL.
     */
    static NetworkType fromNum(long l) {
        if (l == 0) {
            return NONE;
        }
        if (l == 1) {
            return AIRPLANE;
        }
        if (l == 2) {
            return WIFI;
        }
        if (l == 4) {
            return DATA;
        }
        return ALL;
    }
}
