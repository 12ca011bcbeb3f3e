/*
 * Immutable record of one usbmuxd device, holding its numeric id, product id, serial, location id
 * and connection type, built by MuxProtocolHandler from Attached events and device lists.
 */
package com.torlelin.device.ios.usbmux;

public  class UsbDeviceInfo {
	
	private final int deviceId;
	private final int productId;
	private final String serialNumber;
	/**
	 * Attached events fill it from a full long, while device-list entries pass an int value.
	 */
	private final long locationId;
	private final String connectionType;
	
	public UsbDeviceInfo(int deviceId, int productId,
			String serialNumber, long locationId, String connectionType) {
		super();
		this.deviceId = deviceId;
		this.productId = productId;
		this.serialNumber = serialNumber;
		this.locationId = locationId;
		this.connectionType = connectionType;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public int getProductId() {
		return productId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public long getLocationId() {
		return locationId;
	}

	public String getConnectionType() {
		return connectionType;
	}
	

}
