/*
 * Runs the IpOverUsbEnum utility and other command-line utilities, parses their text output, and
 * records outcomes in lastStatus on one shared instance. The run methods set the missing-utility
 * and error statuses, and getDeviceSerialNumber sets the connected-device statuses. A status stays
 * in place until a later call overwrites it, so callers read getLastStatus right after the calls
 * they care about. updateDeviceIps copies an emulator's addresses from a device list message into
 * the device info.
 */
package com.torlelin.image.agent.wp.connectivity;

import com.torlelin.device.wp.messages.WPDeviceListMsg;
import com.torlelin.device.wp.messages.WPDeviceMsg;
import com.torlelin.image.agent.wp.WPDevice;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.OperatingSystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WPConnectivityUtil {
	
	private static Logger log = Log4jConfig.getLogger(WPConnectivityUtil.class);
	
	/**
	 * If the ProgramFiles variable is unset, getenv returns null and the path starts with "null",
	 * so the file check fails and the status becomes STATUS_NO_UTILITY_FOUND.
	 */
	private static final String IP_OVER_USB_ENUM_PATH = System.getenv("ProgramFiles") + 
			"\\Common Files\\Microsoft Shared\\Phone Tools\\CoreCon\\11.0\\Bin\\IpOverUsbEnum.exe";
	
	private static final String COMMANDS_PORT_STRING = "eriCommands";
	private static final String SCREEN_PORT_STRING = "eriScreen";
	private static final String UI_COMMANDS_PORT_STRING = "eriUI";
	private static final String UI_SCREEN_PORT_STRING = "eriCast";
	
	/**
	 * Each connected device contributes one line starting with this label, so the number of
	 * matches gives the device count.
	 */
	private static final String SERIAL_NUMBER_LABEL = "Guid: ";
	
	/**
	 * Indicates that no devices are currently connected to the computer.
	 */
    public static final int STATUS_NO_DEVICES_CONNECTED = 1;

	/**
	 * Indicates that exactly one device is connected to the computer.
	 */
	public static final int STATUS_SINGLE_DEVICE_CONNECTED = 2;
	
	/**
	 * Indicates that several Windows Phone devices are currently connected to the computer.
	 */
	public static final int STATUS_SEVERAL_DEVICES_CONNECTED = 3;
	
    /**
     * Indicates that no Windows Phone utility could be found. 
     */
    public static final int STATUS_NO_UTILITY_FOUND = 4;
    
    public static final int STATUS_ERROR = 999;
    
	/**
	 * Starts at 0, which matches no status constant until a call sets it.
	 */
	private int lastStatus;

	
	private static WPConnectivityUtil instance = new WPConnectivityUtil();
	
	public static WPConnectivityUtil getInstance() {
		return instance;
	}

	/**
	 * Parses the serial number from the output of the IpOverUsbEnum.exe command. 
	 * @param output the output of the IpOverUsbEnum.exe command
	 * @return the device's serial number
	 */
	public String getDeviceSerialNumber(String output) {
		// Null output returns null and leaves lastStatus unchanged. For example, output "Guid:
		// abc\r\n" has one label, so the method returns "abc". Two labels make the first and last
		// index differ, which reports several devices.
		String serialNumber = null;
		if (output != null) {
			int firstGuidIndex = output.indexOf(SERIAL_NUMBER_LABEL); 
			int secondGuidIndex = output.lastIndexOf(SERIAL_NUMBER_LABEL);
			if (firstGuidIndex == -1) {
				lastStatus = STATUS_NO_DEVICES_CONNECTED;
				return null;
			}
			if (firstGuidIndex != secondGuidIndex) { 
				lastStatus = STATUS_SEVERAL_DEVICES_CONNECTED;
				return null;
			}			
			String temp = output.substring(firstGuidIndex + SERIAL_NUMBER_LABEL.length());
			// The serial runs to the first line.separator after the label; executeCommand ends
			// every line with "\r\n", which is the separator on Windows.
			serialNumber = temp.substring(0, temp.indexOf(System.getProperty("line.separator")));
			lastStatus = STATUS_SINGLE_DEVICE_CONNECTED;
		}
		return serialNumber;
	}

	private boolean isPortsDefinitionsExists(String output) {
		return (output != null && 
				output.contains(COMMANDS_PORT_STRING) &&
				output.contains(UI_COMMANDS_PORT_STRING) &&
				output.contains(UI_SCREEN_PORT_STRING));
	}

	/**
	 * Returns whether or not the connected device is missing the required port definitions.
	 * 
	 * @return true if the port definitions are missing, otherwise false.
	 */
	public boolean arePortsMissing() {
		boolean arePortsMissing = false;
		
		// On macOS no utility is run and ports are never reported missing.
		if (!OperatingSystemUtil.isOsx()) {
			String output = getIpOverUSBEnumOutput();
			String serialNumber = getDeviceSerialNumber(output);
			// If no devices are connected then there is not need to test whether ports are missing or not.
			if (serialNumber != null) {
				if (!isPortsDefinitionsExists(output)) {
					arePortsMissing = true;
				}
			}
		}
			
		return arePortsMissing;
	}
	
	
	public String getIpOverUSBEnumOutput() {
		String output = null;
		File file = new File(IP_OVER_USB_ENUM_PATH);
		if (file.exists()) {
			try {
				output = executeCommand(new String[] { IP_OVER_USB_ENUM_PATH });				
			} catch (IOException e) {
				lastStatus = STATUS_ERROR;
				log.warn("Cannot execute IpOverUsbEnum utility", e);				
			}
		} else { 
			lastStatus = STATUS_NO_UTILITY_FOUND;
		}
		return output;
	}
	
	public String executeUtility(String utilityPath, String arguments) {
		String output = null;
		File file = new File(utilityPath);
		if (file.exists()) {
			List<String> args = new ArrayList<String>();
			args.add(utilityPath);
			// StringUtils.split breaks the argument string on whitespace, so an argument cannot
			// contain spaces.
			args.addAll(Arrays.asList(StringUtils.split(arguments)));
			try {
				output = executeCommand(args.toArray(new String[args.size()]));				
			} catch (IOException e) {
				lastStatus = STATUS_ERROR;
				// The log names only the file part after the last backslash of the path.
				log.warn("Cannot execute " + utilityPath.substring(utilityPath.lastIndexOf('\\') + 1) + " utility", e);				
			}
		} else {
			lastStatus = STATUS_NO_UTILITY_FOUND;
		}
		return output;
	}	

	/**
	 * Searches for the message whose id equals the device's WP identifier and stops at the first
	 * match. Hosts are updated only when that entry reports more than 5000 ms on time: the first
	 * switch IP becomes the override host and the first other IP becomes the host. Any exception,
	 * such as a null list or an empty IP array, yields false.
	 */
	public boolean updateDeviceIps(WPDevice device, WPDeviceListMsg deviceList) {
		boolean updated = false;
		try {
			List<WPDeviceMsg> devices = Arrays.asList(deviceList.getDevices());
			for (WPDeviceMsg msg : devices) {
				if (msg.getId().equals(device.getDeviceInfo().getWpIdentifier())) {
					if (msg.getStatus() != null) {
						if (msg.getStatus().getMsOnTime() > 5000) {
							device.getDeviceInfo().setOverrideHost(msg.getStatus().getSwitchIPs()[0]);
							device.getDeviceInfo().setHost(msg.getStatus().getOtherIPs()[0]);
							updated = true;
						}
					}
					break;
				}
			}
		} catch (Exception e) {
			updated = false;
		}
		return updated;
	}
	
	/**
	 * Reads only standard output, as UTF-8 lines rejoined with "\r\n", and blocks until that
	 * stream ends; the process exit code is not examined.
	 */
	private static String executeCommand(String[] args) throws IOException {
		Process process = Runtime.getRuntime().exec(args);
		StringBuffer xmlOutput = new StringBuffer();
		InputStream stdout = process.getInputStream();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stdout, "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
            	xmlOutput.append(line).append("\r\n");
            }
        } finally {
            stdout.close();
        }
        return xmlOutput.toString();
	}

	public int getLastStatus() {
		return lastStatus;
	}
	
	/**
	 * Prints the raw enumerator output, the port check and the parsed serial number, for manual
	 * checking on a workstation.
	 */
	public static void main(String[] args) {
		WPConnectivityUtil util = WPConnectivityUtil.getInstance();
		String ipOverUSBEnumOutput = util.getIpOverUSBEnumOutput(); 
		System.out.println(ipOverUSBEnumOutput);
		System.out.println("Are ports found: " + util.isPortsDefinitionsExists(ipOverUSBEnumOutput));
		System.out.println("Serial Number: " + util.getDeviceSerialNumber(ipOverUSBEnumOutput));
	}
	
}
