/*
 * Holds a latitude and longitude that are validated at construction, next to a set of public
 * string constants. Both constructors send their input through parseCoordinate, so any unparseable
 * or out-of-range value stops construction with IllegalArgumentException.
 */
package com.torlelin.utils;

public class MockLocation {

    public static final String ACTION = "Action";
    public static final String CLEAR_MOCK_LOCATION = "ClearMockLocation";

    public static final String SET_MOCK_LOCATION = "SetMockLocation";
    public static final String INTENT_MOCK_LATITUDE = "IntentMockLatitude";
    public static final String INTENT_MOCK_LONGITUDE = "IntentMockLongitude";
    public static final String INTENT_MOCK_ALTITUDE = "IntentMockAltitude";
    public static final String INTENT_MOCK_ACCURACY = "IntentMockAccuracy";
    public static final String INTENT_MOCK_BEARING = "IntentMockBearing";
    public static final String INTENT_MOCK_SPEED = "IntentMockSpeed";

    private double latitude;
    private double longitude;

    /**
     * Runs the literal "0.0" through the same checks, so the default instance sits at 0.0, 0.0.
     */
    public MockLocation() {
        this.latitude = parseCoordinate("0.0", "Latitude", -90, 90);
        this.longitude = parseCoordinate("0.0", "Longitude", -180, 180);
    }

    /**
     * Trims the text before parsing. Null or blank text fails with the empty message, unparseable
     * text fails with the decimal message, and a value outside [beginRange, endRange] fails with
     * the range message. For example, " 45.5 " as latitude returns 45.5, while "-181" as longitude
     * is rejected.
     */
    private double parseCoordinate(String str, String title, int beginRange, int endRange) {
        double result = 0.0;
        if ((str != null) && (str.trim().isEmpty() == false)) {
            try {
                result = Double.parseDouble(str.trim());
            } catch (Exception e) {
                throw new IllegalArgumentException(title + " is invalid. It should be a decimal number");
            }

            // The bounds are inclusive, so -90 and 90 both pass for latitude.
            boolean eligibleRange = !(result > endRange) && !(result < beginRange);
            if (!eligibleRange){
                String msg = String.format("%s is invalid. It should be in the range from %d to %d", title, beginRange, endRange);
                throw new IllegalArgumentException(msg);
            } else {
                return result;
            }
        }

        throw new IllegalArgumentException(title + " is invalid. It cannot be empty");
    }

    public MockLocation(String latitude, String longitude) {
        this.latitude = parseCoordinate(latitude, "Latitude", -90, 90);
        this.longitude = parseCoordinate(longitude, "Longitude", -180, 180);
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

}
