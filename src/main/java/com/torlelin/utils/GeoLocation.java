package com.torlelin.utils;

/**
 * A location to report to a device, given as latitude and longitude text; validated as a
 * MockLocation.
 */
public class GeoLocation extends MockLocation {

    public GeoLocation(String latitude, String longitude) {
        super(latitude, longitude);
    }
}
