/*
 * A HashSet of devices that starts holding just the device of the given ReportTableModel;
 * getDevices builds a fresh one on each call.
 */
package com.torlelin.image.report;

import com.torlelin.device.Device;

import java.util.HashSet;

class DeviceSet extends HashSet<Device> {
	final ReportTableModel reportTableModel;

	/**
	 * DeviceSet constructor.
	 * 
	 * @param reportTableModel the table model
	 */
	DeviceSet(final ReportTableModel reportTableModel) {
		this.reportTableModel = reportTableModel;
		this.add(this.reportTableModel.device);
	}

}
