/*
 * Finds Windows processes whose image name starts with a given prefix by parsing the CSV output of
 * tasklist, returning each one's image name, process id and window title as a WindowProcess.
 */
package com.torlelin.device.android.emulator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ProcessUtils {

    /**
     * Removes at most one leading and one trailing double quote, so a quoted java.exe field
     * becomes java.exe; null passes through.
     */
    private static String stripQuotes(String str) {
        if (str == null) {
            return null;
        }

        if (str.charAt(0) == '"') {
            str = str.substring(1);
        }

        if (str.endsWith("\"")) {
            str = str.substring(0, str.length() - 1);
        }

        return str;
    }

    /**
     * Splits each CSV row on commas outside double quotes, so quoted fields may contain commas.
     * Column 8 is the window title in verbose mode. Any error ends the scan and returns what was
     * collected so far.
     */
    public static List<WindowProcess> listWindowProcesses(String prefix) {
        List<WindowProcess> processes = new ArrayList<>();

        try {
            Process p = Runtime.getRuntime().exec("tasklist.exe /fo csv /nh /v");
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line;
            while ((line = input.readLine()) != null) {
                if (line.trim().equals("")) {
                    continue;
                }

                // A comma splits only when an even number of quotes follows it to the end of the
                // line, meaning it lies outside any quoted field: "a,b","12" gives two columns.
                String[] columns = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");

                String imageName = stripQuotes(columns[0]);
                if (imageName != null && imageName.startsWith(prefix)) {
                    WindowProcess proc = new WindowProcess();
                    proc.imageName = imageName;
                    // Column 1 holds the process id, parsed after its quotes are removed.
                    proc.pid = Integer.parseInt(stripQuotes(columns[1]));
                    proc.windowTitle = stripQuotes(columns[8]);
                    processes.add(proc);
                }
            }
            input.close();

        } catch (Exception ignored) {
        }

        return processes;
    }

    public static void main(String[] args) {
        System.out.println(listWindowProcesses("java"));
    }
}
