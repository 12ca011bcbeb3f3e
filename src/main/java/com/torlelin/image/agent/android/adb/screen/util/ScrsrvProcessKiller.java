/*
 * Copies a classpath resource into a local file, one byte at a time.
 */
package com.torlelin.image.agent.android.adb.screen.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ScrsrvProcessKiller {

	/**
	 * Reads until read returns -1 and wraps any IOException in RuntimeException; neither stream is
	 * closed here.
	 */
	public static void copy(InputStream in, OutputStream out) {
		try {
			while (true) {
				int c = in.read();
				if (c == -1) {
					break;
				}
				out.write((char) c);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * A missing resource fails before the output file is created.
	 */
	public static void extractResource(Class<?> clazz, String name, File outputFile) {
		InputStream in = clazz.getResourceAsStream(name);
		if (in == null) {
			throw new RuntimeException("Cannot find resource " + name);
		}
		try {
			FileOutputStream out = new FileOutputStream(outputFile);
			copy(in, out);
			out.close();
			in.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

}
