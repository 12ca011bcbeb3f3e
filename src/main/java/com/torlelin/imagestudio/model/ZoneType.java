/*
 * Two zone kinds whose text form is their constant name; of matches ignoring case, so web gives
 * WEB, and logs an error and returns null for unknown names.
 */
package com.torlelin.imagestudio.model;

import org.apache.log4j.Logger;

public enum ZoneType {
    NATIVE("NATIVE"),
    WEB("WEB");

    private String sVal;
    private static Logger _log = Logger.getLogger(Zone.class);

    private ZoneType(String sVal){
        this.sVal = sVal;
    }

    @Override
    public String toString() {
        return sVal;
    }

    public static ZoneType of(String name) {
        for (ZoneType t : values()) {
            if (t.is(name)){
                return t;
            }
        }
        _log.error("Could not match a Zone Name by name "+ name);
        return null;
    }

    public boolean is(String name) {
        return this.sVal.equalsIgnoreCase(name);
    }

}
