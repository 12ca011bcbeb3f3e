/*
 * Finds a Windows service's state by running "sc query <name>" and parsing the text it prints.
 * Each line that has a colon yields a code taken from the three characters after that colon. A
 * line starting with STATE decides the result and ends the scan, while a line containing RUNNING
 * only sets the result provisionally. Any failure or unknown code gives
 * SERVICE_STATUS_CANNOT_IDENTIFY.
 */
package com.torlelin.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class WindowsServiceUtil {
    private static Logger _log = Logger.getLogger(WindowsServiceUtil.class);

    /**
     * Maps state codes, held as text, to statuses; the static block below fills it once.
     */
    private static Map<String, ServiceStatus> statusByCode = new HashMap<String, ServiceStatus>();

    static {
        statusByCode.put("1", ServiceStatus.SERVICE_STATUS_STOPPED);
        statusByCode.put("2", ServiceStatus.SERVICE_STATUS_STARTING);
        statusByCode.put("3", ServiceStatus.SERVICE_STATUS_STOPPING);
        statusByCode.put("4", ServiceStatus.SERVICE_STATUS_RUNNING);
    }


    public static ServiceStatus queryServiceStatus(String serviceName) {
        // Remains the fallback if no line starts with STATE or contains RUNNING.
        ServiceStatus retVal = ServiceStatus.SERVICE_STATUS_CANNOT_IDENTIFY;
        try {
            Process process = Runtime.getRuntime().exec("sc query " + serviceName);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line = reader.readLine();
                while (line != null) {
                    try {
                        if (!line.contains(":")) {
                            line = reader.readLine();
                            continue;
                        }
                        int indexOfColon = line.trim().indexOf(":");
                        // For "STATE : 4  RUNNING", the three characters after the colon are " 4
                        // ", which trim to "4", and that maps to SERVICE_STATUS_RUNNING.
                        String code = line.trim().substring(indexOfColon + 1, indexOfColon + 4).trim();
                        if (line.trim().startsWith("STATE")) {
                            retVal = statusByCode.get(code);
                            break;
                        } else if (line.trim().contains("RUNNING")) {
                            retVal = statusByCode.get(code);
                        }
                    } catch (Exception e) {
                        // A line with fewer than three characters after its colon throws in the
                        // substring above, and the scan simply moves on to the next line.
                        line = reader.readLine();
                        continue;
                    }
                    line = reader.readLine();
                }
            }
        } catch (Exception e) {
            _log.error("Cannot identify windows service status", e);
            retVal = ServiceStatus.SERVICE_STATUS_CANNOT_IDENTIFY;
        }
        // statusByCode.get returns null for any code other than 1 to 4, so that case also ends as
        // CANNOT_IDENTIFY.
        if (retVal == null) {
            retVal = ServiceStatus.SERVICE_STATUS_CANNOT_IDENTIFY;
        }
        return retVal;
    }

    /**
     * Prints the status for several service names, one of them wrapped in quotes because it
     * contains spaces.
     */
    public static void main(String[] args) {
        System.out.println("ecaservice : " + queryServiceStatus("ecaservice"));
        System.out.println("cloudserver : " + queryServiceStatus("cloudserver"));
        System.out.println("IpOverUsbSvc : " + queryServiceStatus("IpOverUsbSvc"));
        System.out.println("hidserv : " + queryServiceStatus("hidserv"));
        System.out.println("Apple Mobile Service : " + queryServiceStatus("\"Apple Mobile Device\""));
        System.out.println("Non Existent Service : " + queryServiceStatus("NON_EXISTENT_SERIVCE"));
    }
}
