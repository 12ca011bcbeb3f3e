/*
 * Base for recorded device actions that can be serialized and replayed on a device. The device
 * object is transient, so its serial number is what survives serialization, and
 * getDeviceForExecution looks the device up again among DeviceManager's devices and caches it.
 * execute is the single entry point: it checks the subclass's shouldExecute, runs internalExecute,
 * stores its result in success and reports failures of aggregated actions. Subclasses set type in
 * their constructors and supply the screenshots, cached images and UI data taken around the
 * action.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.ForegroundAppInfo;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ScreenProvider;
import com.torlelin.utils.ReporterFacade;

import java.awt.image.BufferedImage;
import java.io.Serializable;

import org.apache.log4j.Logger;

public abstract class DeviceAction implements Serializable {
	private static final long serialVersionUID = -5498341863117137957L;
	protected static Logger _log = Logger.getLogger(DeviceAction.class);
	/**
	 * Starts at -1; SendTextAction overrides the getter to read it from its first key action.
	 */
	private int manualReporterID = -1;
	/**
	 * Flags for the stages that handle this action; in these classes only NoScreenDeviceAction
	 * reads forExecution, as its shouldExecute result.
	 */
	public boolean forExecution = true;
	public boolean forAggregation = true;
	public boolean forAnalyzer = true;
	public boolean forReporter = true;
	protected boolean success = false;
	/**
	 * -1 means no execution time has been set.
	 */
	private long executionTime = -1;
	protected ActionType type = ActionType.Unknown;
	protected long ID;
	/**
	 * Being transient, this is null after deserialization and is restored lazily from
	 * deviceForExecution by getDeviceForExecution.
	 */
	private transient Device device = null;
	private String deviceForExecution;

	public Device getDevice() {
		return device;
	}

	/**
	 * Dereferences the given device at once, so it must not be null; stores both its serial and
	 * the object itself.
	 */
	DeviceAction(Device deviceForExecution) {
		ID = -1;
		this.deviceForExecution = deviceForExecution.getDeviceInfo().getSerialNumber();
		this.device = deviceForExecution;
	}

	@Override
	public String toString() {
		String str = "DeviceAction: " + type + "\n";
		str += "\tID = " + ID + "" + "\n";
		Device dev = getDeviceForExecution();
		// Falls back to the stored serial when no connected device matches it.
		str += "\tDevice = " + (dev != null ? dev.getDeviceInfo().getName() : deviceForExecution) + "\n";
		return str;
	}

	public long getID() {
		return ID;
	}

	/**
	 * Searches a snapshot array of the manager's devices by serial and caches the first match. If
	 * nothing matches, an error is logged and null is returned, and the search runs again on the
	 * next call.
	 */
	public Device getDeviceForExecution() {
		if (device == null) {
			Device dev = null;
			Device[] devices = DeviceManager.getInstance().getDevices().toArray(new Device[0]);
			for (int i = 0; i < devices.length; i++) {
				dev = devices[i];
				if (dev.getDeviceInfo().getSerialNumber().equals(deviceForExecution)) {
					device = dev;
					return device;
				}
			}
			// not found
			_log.error("Device with serial " + deviceForExecution + " not found.");
		}
		return device;
	}

	/**
	 * Keeps the serial and the cached device in step, so a later deserialization resolves to the
	 * same device.
	 */
	public void setDeviceForExecution(AbstractDevice deviceForExecution) {
		this.deviceForExecution = deviceForExecution.getDeviceInfo().getSerialNumber();
		this.device = deviceForExecution;
	}

	public abstract BufferedImage getPreActionScreenShot();

	public abstract BufferedImage getPostActionScreenShot();

	public abstract CachedImage getPreCachedImage();

	public abstract CachedImage getPostCachedImage();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public ActionType getType() {
		return type;
	}

	public void setType(ActionType type) {
		this.type = type;
	}
	
	public int getManualReporterID() {
		return manualReporterID;
	}

	public void setManualReporterID(int manualReporterID) {
		this.manualReporterID = manualReporterID;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	/**
	 * Declared final so every subclass passes through the same gate: nothing runs unless
	 * shouldExecute is true. An exception from internalExecute is logged as a warning and leaves
	 * success at its previous value. Only AggregatedAction instances report a failure through
	 * ReporterFacade.
	 */
	public final void execute() {
		if (shouldExecute()) {
			try {
				success = internalExecute();
			} catch (Exception e) {
				_log.warn("Cannot send event", e);
			}
            if (!success && this instanceof AggregatedAction) {
                ReporterFacade.getInstance().logError("Operation Failed: " + type);
            }
        }
	}

	protected abstract boolean shouldExecute();

	protected abstract boolean internalExecute();

	public abstract UiNode getPreNativeSearchElement();

	public abstract ForegroundAppInfo getRunningActivityInfo();

	public abstract boolean isAtomic();
	
	public abstract ScreenProvider getScreenProvider();

}
