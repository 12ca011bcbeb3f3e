/*
 * Rewrites event-dump text into sendevent commands. Lines starting with "sleep ", and lines
 * without exactly four fields, are copied as they are. Four-field lines become "sendevent", then
 * the device with any trailing colon removed, then three hex fields in decimal. main converts one
 * fixed file and prints the result.
 */
package com.torlelin.device;

import com.torlelin.imagestudio.model.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TouchUtils {
	public static void main(String[] args) throws IOException {
		File file = new File("c:\\out.txt");
		FileInputStream fis = new FileInputStream(file);
		String str = FileUtils.read(fis);
		System.out.println(convert(str));

	}

	public static String convert(String str) {
		String[] lines = str.split("[\r|\n]+");
		StringBuffer buffer = new StringBuffer();
		for (String line : lines) {
			if (line.trim().startsWith("sleep ")) {
				buffer.append(line);
				buffer.append("\n");
				continue;
			}
			String[] values = line.trim().split("\\s+");
			if (values.length == 4) {
				buffer.append("sendevent ");
				String device = values[0];
				// For example, "/dev/input/event2: 0003 0035 000001a2" becomes "sendevent
				// /dev/input/event2 3 53 418"; a non-hex field throws NumberFormatException out of
				// convert.
				long type = Long.parseLong(stripLeadingZeros(values[1]), 16);
				long code = Long.parseLong(stripLeadingZeros(values[2]), 16);
				long value = Long.parseLong(stripLeadingZeros(values[3]), 16);
				if (device.endsWith(":"))
					device = device.substring(0, device.length() - 1);
				buffer.append(device);
				buffer.append(" ");
				buffer.append(type);
				buffer.append(" ");
				buffer.append(code);
				buffer.append(" ");
				buffer.append(value);
				buffer.append("\n");
			} else {
				buffer.append(line);
				buffer.append("\n");
			}
		}
		return buffer.toString();

	}

	/**
	 * Returns "0" for an empty or all-zero string.
	 */
	private static String stripLeadingZeros(String line) {
		while (line.length() != 0) {
			if (line.charAt(0) != '0')
				return line;
			line = line.substring(1);
		}
		return "0";
	}

}
