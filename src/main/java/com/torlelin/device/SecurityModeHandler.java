package com.torlelin.device;

/**
 * Implemented by devices that can pass a security mode to their app.
 */
public interface SecurityModeHandler {
    /**
     * For set security Mode according to the app.
     *
     * @param mode the security mode to apply
     */
    void setSecurityMode(String mode);
}
