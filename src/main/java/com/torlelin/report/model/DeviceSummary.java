package com.torlelin.report.model;

/**
 * The device a report ran on.
 */
public class DeviceSummary {
	private String name;
	private String manufacturer;
	private String model;
	private String operatingSystem;
	private String serialNumber;
	private String version;
	private String screenSize;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getScreenSize() {
		return screenSize;
	}

	public void setScreenSize(String screenSize) {
		this.screenSize = screenSize;
	}

	/**
	 * The version up to its first dot, e.g. "9" for "9.1.2".
	 */
	public String getVersionMajor() {
		if (version == null) {
			return null;
		}
		int dot = version.indexOf('.');
		return dot < 0 ? version : version.substring(0, dot);
	}
}
