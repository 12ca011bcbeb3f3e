/*
 * Holds one named entry of the device-open report: a value plus optional details or exception, its
 * creation time, and a start time and duration that stay 0 until a caller sets them.
 */
package com.torlelin.device;

public class DeviceProperty {
	private String propertyName;
	private String propertyValue;
	private Exception exception;
	private String details;
	/**
	 * Set to the current time by each constructor; it is separate from startTime, which
	 * DeviceOpenProgress sets.
	 */
	private long creationTime;
	
	private long duration;
	private long startTime;
	
	
	/**
	 * Leaves details null, and the String-details constructor leaves exception null, so each entry
	 * starts with at most one of the two.
	 */
	public DeviceProperty(String propertyName, String propertyValue,
			Exception exception) {
		super();
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
		this.exception = exception;
		this.creationTime = System.currentTimeMillis();
	}
	
	public DeviceProperty(String propertyName, String propertyValue, String details) {
		super();
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
		this.details = details;
		this.creationTime = System.currentTimeMillis();
	}


	public DeviceProperty(String propertyName, String propertyValue) {
		// The cast picks the Exception overload, since a bare null would match both three-argument
		// constructors and would not compile.
		this(propertyName, propertyValue, (Exception) null);
	}
	

	public String getDetails() {
		return details;
	}
	

	public void setDetails(String details) {
		this.details = details;
	}


	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
}
