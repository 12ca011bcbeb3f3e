/*
 * Writes a device's log to a file while logging is active, keeping at most one writer per device
 * in a static map. start creates or reuses the device's writer and opens the file with a header.
 * It then creates a one-entry LogBuffer with file logging on, so every accepted entry makes
 * BufferListModel.update call write, which copies that entry to the file. The writer also listens
 * for device status changes and ends the file when the device leaves the Open and Ready states.
 * stop closes the logger and the file and removes the map entry.
 */
package com.torlelin.imagestudio.devicelog;

import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.IosLogCollector;
import com.torlelin.imagestudio.LogMessage;
import com.torlelin.imagestudio.model.DateFormatUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class LogFileWriter implements DeviceListener {
	private File file = null;
	private LogBuffer logger = null;
	private BufferedWriter writer;
	private LogMessage lastWritten = null;
	private Device device;
	private boolean running = false;
	private Logger _log = Logger.getLogger(LogFileWriter.class);
	public static String defaultStopReason = "Stop logging device";
	/**
	 * Keyed by device; start and stop synchronize on the device object while reading or changing
	 * the map.
	 */
	private static Map<Device, LogFileWriter> activeWriters = new HashMap<>();

	private LogFileWriter(Device device) {
		this.device = device;
	}

	/**
	 * Returns this device's writer or null. LogBuffer.setFileLogging depends on it, so the map
	 * entry must exist before a buffer is switched to file logging.
	 */
	protected static LogFileWriter getActive(Device device) {
		if (activeWriters.containsKey(device))
			return activeWriters.get(device);
		return null;
	}

	public static String start(Device device, String path, boolean append) {
		synchronized (device) {
			if (!activeWriters.containsKey(device))
				activeWriters.put(device, new LogFileWriter(device));
			// The writer is in the map before startWriting runs, which lets setFileLogging inside
			// startWriting find it.
			return activeWriters.get(device).startWriting(path, append);
		}
	}

	private String startWriting(String path, boolean append)  {
		// stop a previous logging
		if (running) {
			// A restart ends the current file with a reason line before a new file is opened.
			stopWriting("Logging restarted to a new file");
		}
		if (!device.getDeviceType().equals(DeviceType.ANDROID)
				&& !device.getDeviceType().equals(DeviceType.IOS_APP)) {
			_log.error("Device type is not supported");
			return null;
		}

		file = new File(path);
		// A directory path gets a file inside it named after the device model code.
		if (file.isDirectory()) {
			file = new File(file, device.getModelCode());
		}

		// The file is always opened in append mode below, so deleting it here is what makes a
		// non-append start overwrite it.
		if (file.exists()) {
			if (!append) {
				_log.info("Overwriting file " + path);
				file.delete();
			}
		}

		FileWriter fileWriter = null;
		try {
			fileWriter	= new FileWriter(file, true);
			writer = new BufferedWriter(fileWriter);
		} catch (Exception e) {
			_log.error("failed to create file", e);
			if(fileWriter != null)
				IOUtils.closeQuietly(fileWriter);
			return null;
		}
		try {
			DateFormat dateFormat = new SimpleDateFormat("dd/MM/YYYY HH:mm:ss");
			Calendar c = Calendar.getInstance();
			// The header says Created or Appended with the current time, followed by the device
			// info.
			writer.write((append ? "\nAppended " : "Created ") + "log file on: "
					+ dateFormat.format(c.getTime()).toString() + "\n");
			writer.write(DeviceInfoCache.getInstance().getOrCreateDeviceInfo(device).toString());
			writer.newLine();
		} catch (Exception e) {
			_log.error("failed to write to file", e);
			try {
				writer.close();
			} catch (Exception ex) {
			}
			return null;
		}

		// Capacity 1 means the buffer holds only the newest entry, which is the one write copies
		// out.
		if (device.getDeviceType().equals(DeviceType.IOS_APP))
			logger = new IosLogCollector(1, (AbstractIosDevice) device);
		else if (device.getDeviceType().equals(DeviceType.ANDROID))
			logger = LogcatHelper.createLogger(1, (AbstractAndroidDevice) device, null);

		logger.setFileLogging(true);

		// Until this flag is set, write ignores calls, so entries that arrive during setup are not
		// written.
		running = true;

		DeviceManager.getInstance().addDeviceListener(this);

		_log.info("Started writing log from device " + device.getFullName()
				+ " to file " + file.getAbsolutePath());

		return file.getAbsolutePath();
	}

	protected void write() {
		if (!running)
			return;
		// With capacity 1, writeIndex is back at 0 after each append. Index 1 fails the index <
		// capacity - writeIndex test (1 < 1), so it maps to entries[1 - 1 + 0], the entry just
		// stored.
		LogMessage message = (LogMessage) logger.getListModel().getElementAt(1);
		try {
			if (message != null) {
				String textMessage = message.toString();
				// Skips placeholder text and an entry equal to the last one written.
				if (textMessage.isEmpty() || message.equals(lastWritten))
					return;

				writer.write(message + "\n");
				lastWritten = message;
			}
		} catch (Exception e) {
			_log.error("failed to write to file", e);
			// Any write failure ends this file; the writer stays in the map until stop is called.
			stopWriting("Unexpected error (see SeeTest log for more information)");
		}
	}

	public static String stop(Device device) {
		return stop(device, defaultStopReason);
	}

	/**
	 * Returns the file path, or null when no writer exists. Only the default reason logs the
	 * already-stopped notice.
	 */
	public static String stop(Device device, String reason) {
		synchronized (device) {
			String result = null;
			if (activeWriters.containsKey(device)) {
				result = activeWriters.get(device).stopWriting(reason);
				activeWriters.remove(device);
			} else if (reason.equals(defaultStopReason))
				Logger.getLogger(LogFileWriter.class).info(
						"Cannot stop logging: Already stopped");
			return result;
		}
	}

	private String stopWriting(String reason) {
		// Guarding on running makes a second stop return null, for example a stop after a status
		// change has already ended the file.
		if (!running)
			return null;
		running = false;
		String path = file.getAbsolutePath();

		// The listener is detached and the source logger closed before the closing line is
		// written. The file is closed last, and a failed close still returns the path.
		DeviceManager.getInstance().removeDeviceListener(this);

		logger.close();

		try {
			writer.newLine();
			writer.write(DateFormatUtils.currentTimestamp() + ": End Log: " + reason);
		} catch (Exception e) {
			_log.error("Error finishing log from device " + device.getFullName()
					+ " to file " + path, e);
		}
		try {
			writer.close();
		} catch (Exception e) {
			_log.error("Error finishing log from device " + device.getFullName()
					+ " to file " + path, e);
			return path;
		}

		_log.info("Stopped writing log from device " + device.getFullName()
				+ " to file " + path);
		return path;

	}

	@Override
	public void deviceStatusChange(Device changedDevice, DeviceStatus stat) {
		// Any status other than Open or Ready for this device ends the file, but the map entry
		// stays until stop.
		if (changedDevice.equals(device)
				&& !stat.equals(DeviceStatus.Open)
				&& !stat.equals(DeviceStatus.Ready))
			stopWriting("Device status has changed, the status is now " + stat.getStatusName());
	}

	@Override
	public void deviceEdited(Device changedDevice) {
	}

	@Override
	public void deviceAdded(Device changedDevice) {
	}

	@Override
	public void deviceRemoved(Device changedDevice) {
	}

	@Override
	public void stopRecording(Device changedDevice) {
	}
}
