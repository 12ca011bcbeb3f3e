/*
 * Asks the Windows sc tool for a service's state by running sc query and reading its output line
 * by line. The numeric code after the colon on the STATE line is mapped to a ServiceStatus. main
 * prints the status of four named services.
 */
package com.torlelin.imagestudio.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class WindowsServiceUtil {
	/**
	 * Codes 1 to 4 map to stopped, starting, stopping and running; any other code gets null from
	 * the map, which is later turned into CANNOT_IDENTIFY.
	 */
	private static Map<String, ServiceStatus> statusByCode = new HashMap<String, ServiceStatus>();
	static{
		statusByCode.put("1", ServiceStatus.SERVICE_STATUS_STOPPED);
		statusByCode.put("2", ServiceStatus.SERVICE_STATUS_STARTING);
		statusByCode.put("3", ServiceStatus.SERVICE_STATUS_STOPPING);
		statusByCode.put("4", ServiceStatus.SERVICE_STATUS_RUNNING);
	}

	public static ServiceStatus queryStatus(String serviceName) {
		ServiceStatus result = ServiceStatus.SERVICE_STATUS_CANNOT_IDENTIFY;
		try {
			Process p = Runtime.getRuntime().exec("sc query " + serviceName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = reader.readLine();
			while (line != null) {
				if (line.trim().startsWith("STATE")) {
					int firstColonIndex = line.trim().indexOf(":");
					// Takes the three characters after the first colon and trims them, so STATE :
					// 4 RUNNING gives 4; a later STATE line would overwrite an earlier result.
					String stateCode = line.trim().substring(firstColonIndex + 1, firstColonIndex + 4).trim();
					result = statusByCode.get(stateCode);
				}
				line = reader.readLine();
			}
		} catch (IOException e) {
			result = ServiceStatus.SERVICE_STATUS_CANNOT_IDENTIFY;
		}
		if (result == null) {
			result = ServiceStatus.SERVICE_STATUS_CANNOT_IDENTIFY;
		}
		return result;
	}

	public static void main(String[] args) {
		System.out.println("ecaservice : " + queryStatus("ecaservice"));
		System.out.println("cloudserver : " + queryStatus("cloudserver"));
		System.out.println("IpOverUsbSvc : " + queryStatus("IpOverUsbSvc"));
		System.out.println("hidserv : " + queryStatus("hidserv"));
	}
}
