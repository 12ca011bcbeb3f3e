package com.google.android.testing.nativedriver.client;

/**
 * Optional hooks handed to the client driver by its builder (AndroidNativeDriverBuilder).
 */
public interface DriverHooks {
}
