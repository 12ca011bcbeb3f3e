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

	/**
	 * Turns hex event lines such as "/dev/input/event1: 0003 0035 000001a4" into "sendevent
	 * /dev/input/event1 3 53 420"; "sleep" lines and lines without exactly four fields pass
	 * through unchanged.
	 */
	public static String convert(String str) {
		// The class also contains '|', so a pipe character is treated as a line break too; runs of
		// breaks collapse, dropping blank lines.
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
				String s1 = values[0];
				// A field that is not valid hex throws NumberFormatException and aborts the whole
				// conversion.
				long v1 = Long.parseLong(stripLeadingZeros(values[1]), 16);
				long v2 = Long.parseLong(stripLeadingZeros(values[2]), 16);
				long v3 = Long.parseLong(stripLeadingZeros(values[3]), 16);
				if (s1.endsWith(":"))
					s1 = s1.substring(0, s1.length() - 1);
				buffer.append(s1);
				buffer.append(" ");
				buffer.append(v1);
				buffer.append(" ");
				buffer.append(v2);
				buffer.append(" ");
				buffer.append(v3);
				buffer.append("\n");
			} else {
				buffer.append(line);
				buffer.append("\n");
			}
		}
		return buffer.toString();

	}

	/**
	 * An all-zero field such as "0000" becomes "0" so parsing still gets a digit.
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
