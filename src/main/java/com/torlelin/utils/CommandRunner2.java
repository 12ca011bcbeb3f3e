package com.torlelin.utils;

import java.io.File;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class CommandRunner2 {
	private static Logger log = Logger.getLogger(CommandRunner2.class);

	/**
	 * Runs a command in folder and returns its combined stdout and stderr, or null if anything
	 * throws.
	 */
	public static String execute(File folder, String... command) {
		try {
			ProcessBuilder pb = new ProcessBuilder(command);
			// Merging stderr into stdout means one stream is read, so the child cannot block on a
			// full, unread error pipe.
			pb.redirectErrorStream(true);
			pb.directory(folder);
			InputStream is = pb.start().getInputStream();
			int c;
			StringBuffer s = new StringBuffer();
			while ((c = is.read()) != -1) {
				// Each byte is cast to a char, so only single-byte output is reproduced exactly;
				// multibyte characters come out as separate chars.
				s.append((char) c);
			}
			is.close();
			return s.toString();
		} catch (Exception e) {
			log.error("Cannot execute", e);
			return null;
		}
	}
}
