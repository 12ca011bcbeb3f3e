/*
 * Credentials for signing in to an Apple developer account. Implementers supply ID, password and
 * team; the p12 password defaults to null and team scoping to false.
 */
package com.torlelin.device.ios.profile.devportal.api;

public interface AppleCredentials {

    String getAppleId();

    String getPassword();

    String getTeamId();

    default String getP12Pwd() {
        return null;
    }

    default boolean isTeamScoped() {
        return false;
    }
}
