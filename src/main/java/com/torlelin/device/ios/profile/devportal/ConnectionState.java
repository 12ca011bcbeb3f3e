package com.torlelin.device.ios.profile.devportal;

/**
 * Whether an account has a live portal session.
 */
public enum ConnectionState {
   CONNECTED, NOT_CONNECTED
}
