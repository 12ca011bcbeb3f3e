/*
 * Probes Windows Phone USB connectivity by running the IpOverUsbEnum utility and inspecting its
 * text output. getIpOverUSBEnumOutput and executeUtility launch a process and collect its standard
 * output, and getDeviceSerialNumber counts "Guid: " labels in that output to classify the
 * connection. Each records failures or classifications in lastStatus, which
 * createConnectivityReport copies into a ConnectivityReport. One shared instance holds lastStatus,
 * so the status read reflects whichever call ran last.
 */
package com.torlelin.device.wp.connectivity;

import com.torlelin.device.wp.WPConnectionManager;
import com.torlelin.device.wp.messages.WPDeviceListMsg;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WPConnectivityUtil implements Serializable {

	private static final long serialVersionUID = 7136111278883492552L;

	private Logger log = Logger.getLogger(WPConnectivityUtil.class);

	private static final String IP_OVER_USB_ENUM_PATH = System.getenv("ProgramFiles") + "\\Common Files\\Microsoft Shared\\Phone Tools\\CoreCon\\11.0\\Bin\\IpOverUsbEnum.exe";

	private static final String COMMANDS_PORT_STRING = "eriCommands";
	private static final String UI_COMMANDS_PORT_STRING = "eriUI";
	private static final String UI_SCREEN_PORT_STRING = "eriCast";

	private static final String SERIAL_NUMBER_LABEL = "Guid: ";

	/**
	 * Values stored in lastStatus; 0 means no status has been recorded yet.
	 */
	public static final int STATUS_NO_DEVICES_CONNECTED = 1;
	public static final int STATUS_SINGLE_DEVICE_CONNECTED = 2;
	public static final int STATUS_SEVERAL_DEVICES_CONNECTED = 3;
	public static final int STATUS_NO_UTILITY_FOUND = 4;
	public static final int STATUS_ERROR = 999;

	private static WPConnectivityUtil instance = new WPConnectivityUtil();

	public static WPConnectivityUtil getInstance() {
		return instance;
	}

	private int lastStatus;

	/**
	 * Null input leaves lastStatus untouched and returns null. No label means no device, and a
	 * label found at two different positions means several. Exactly one label yields the text
	 * after it up to the line separator, so "Guid: abc" followed by a line break gives abc.
	 */
	public String getDeviceSerialNumber(String utilityOutput) {
		String serialNumber = null;
		if (utilityOutput != null) {
			int guidLabelIndex = utilityOutput.indexOf(SERIAL_NUMBER_LABEL);
			int lastGuidLabelIndex = utilityOutput.lastIndexOf(SERIAL_NUMBER_LABEL);
			if (guidLabelIndex == -1) {
				lastStatus = STATUS_NO_DEVICES_CONNECTED;
			} else if (guidLabelIndex != lastGuidLabelIndex) {
				lastStatus = STATUS_SEVERAL_DEVICES_CONNECTED;
			} else {
				serialNumber = utilityOutput.substring(guidLabelIndex + SERIAL_NUMBER_LABEL.length());
				// Relies on a line separator after the serial; executeCommand ends every line with
				// CRLF, which matches line.separator on Windows.
				serialNumber = serialNumber.substring(0, serialNumber.indexOf(System.getProperty("line.separator")));
				lastStatus = STATUS_SINGLE_DEVICE_CONNECTED;
			}
		}
		return serialNumber;
	}

	private boolean isPortsDefinitionsExists(String utilityOutput) {
		return utilityOutput != null && utilityOutput.contains(COMMANDS_PORT_STRING) && utilityOutput.contains(UI_COMMANDS_PORT_STRING)
				&& utilityOutput.contains(UI_SCREEN_PORT_STRING);
	}

	public boolean arePortsMissing() {
		String utilityOutput = getIpOverUSBEnumOutput();
		// True only when exactly one device is reported yet at least one of the three port names
		// is absent from the output.
		return getDeviceSerialNumber(utilityOutput) != null && !isPortsDefinitionsExists(utilityOutput);
	}

	@SuppressWarnings({ "resource", "deprecation" })
	public String getIpOverUSBEnumOutput() {
		// Returns null when the utility is absent (NO_UTILITY_FOUND) or cannot be run (ERROR); a
		// successful run leaves lastStatus unchanged.
		String result = null;
		if (new File(IP_OVER_USB_ENUM_PATH).exists()) {
			try {
				result = executeCommand(new String[] { IP_OVER_USB_ENUM_PATH });
			} catch (IOException e) {
				lastStatus = STATUS_ERROR;
				log.warn("Cannot execute IpOverUsbEnum utility", e);
			}
		} else {
			lastStatus = STATUS_NO_UTILITY_FOUND;
		}
		return result;
	}

	public String executeUtility(String utilityPath, String arguments) {
		String result = null;
		if (new File(utilityPath).exists()) {
			List<String> commandAndParams = new ArrayList<>();
			commandAndParams.add(utilityPath);
			// Arguments are split on whitespace, so "-a  -b" becomes two parameters and quoted
			// values containing spaces are not kept together.
			commandAndParams.addAll(Arrays.asList(StringUtils.split(arguments)));
			try {
				result = executeCommand(commandAndParams.toArray(new String[commandAndParams.size()]));
			} catch (IOException e) {
				lastStatus = STATUS_ERROR;
				log.warn("Cannot execute " + utilityPath.substring(utilityPath.lastIndexOf('\\') + 1) + " utility", e);
			}
		} else {
			lastStatus = STATUS_NO_UTILITY_FOUND;
		}
		return result;
	}

	private static String executeCommand(String[] commands) throws IOException {
		// Only standard output is read, decoded as UTF-8, with each line re-terminated by CRLF;
		// the method returns once that stream ends, without waiting for the exit code.
		Process process = Runtime.getRuntime().exec(commands);
		StringBuffer output = new StringBuffer();
		try (InputStream inputStream = process.getInputStream(); BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line).append("\r\n");
			}
		}
		return output.toString();
	}

	public int getLastStatus() {
		return lastStatus;
	}

	/**
	 * After the first failure is logged as an error this flag stays false, so every later failure
	 * is logged only at trace level.
	 */
	boolean sendMessageAsError = true;

	public ConnectivityReport createConnectivityReport() {
		ConnectivityReport report = new ConnectivityReport();
		// On any exception the report is returned with whatever fields were set before the
		// failure.
		try {
			WPDeviceListMsg deviceList = WPConnectionManager.getInstance().listDevices();
			String ipOverUSBEnumOutput = getIpOverUSBEnumOutput();
			report.setDeviceListMessage(deviceList);
			ipOverUSBEnumOutput = WPConnectivityUtil.getInstance().getIpOverUSBEnumOutput();
			WPConnectivityUtil.getInstance().getDeviceSerialNumber(ipOverUSBEnumOutput);
			report.setConnectivityStatus(getLastStatus());

		} catch (Exception e) {
			if (sendMessageAsError) {
				log.error("Cannot create Windows Phone connectivity report", e);
				sendMessageAsError = false;
			} else {
				log.trace("Cannot create Windows Phone connectivity report", e);
			}
		}
		return report;
	}

	/**
	 * Prints the raw utility output, port check and serial number for manual diagnosis.
	 */
	public static void main(String[] args) {
		WPConnectivityUtil connectivityUtil = WPConnectivityUtil.getInstance();
		String ipOverUSBEnumOutput = connectivityUtil.getIpOverUSBEnumOutput();
		System.out.println(ipOverUSBEnumOutput);
		System.out.println("Are ports found: " + connectivityUtil.isPortsDefinitionsExists(ipOverUSBEnumOutput));
		System.out.println("Serial Number: " + connectivityUtil.getDeviceSerialNumber(ipOverUSBEnumOutput));
	}

}
