/*
 * Lists the states a service can be reported in, including an unidentifiable one.
 */
package com.torlelin.utils;

public enum ServiceStatus {
    SERVICE_STATUS_CANNOT_IDENTIFY,
    SERVICE_STATUS_STOPPING,
    SERVICE_STATUS_STOPPED,
    SERVICE_STATUS_STARTING,
    SERVICE_STATUS_RUNNING,
}
