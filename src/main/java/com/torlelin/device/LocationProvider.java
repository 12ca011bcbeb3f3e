/*
 * Location provider choices, each carrying the service string that value() returns. HIGH_ACCURACY
 * joins gps and network with a comma.
 */
package com.torlelin.device;

public enum LocationProvider {
    GPS("gps"), NETWORK("network"), HIGH_ACCURACY("gps,network"), NO_LOCATION_SERVICES("' '");
    private final String service;
    LocationProvider(String service){
        this.service=service;
    }
    public String value() {
        return service;
    }

}
