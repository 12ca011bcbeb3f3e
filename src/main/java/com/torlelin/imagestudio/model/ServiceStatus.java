/*
 * Service lifecycle states, plus one for a status that cannot be determined.
 */
package com.torlelin.imagestudio.model;

public enum ServiceStatus {
	SERVICE_STATUS_CANNOT_IDENTIFY, SERVICE_STATUS_STOPPING, SERVICE_STATUS_STOPPED, SERVICE_STATUS_STARTING, SERVICE_STATUS_RUNNING
}
