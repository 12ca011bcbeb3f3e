package com.torlelin.config;

/**
 * Where an application binary to prepare was found.
 */
public enum ApplicationSource {
    LOCAL_FROM_PATH,
    LOCAL_FROM_APPLICATION_MANAGER,
    CLOUD_FROM_APPLICATION_MANAGER
}
