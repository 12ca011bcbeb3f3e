package com.torlelin.image.ocr;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import org.apache.log4j.Logger;

/**
 * Runs native code under the C library's basic "C" locale. The JVM starts with the user's locale,
 * and the OCR engine refuses to start (or misreads numbers in its settings) under any other
 * locale than "C".
 */
public final class NativeLocaleUtils {

	private static final Logger _log = Logger.getLogger(NativeLocaleUtils.class);

	/** LC_ALL in the C library: 0 on Windows and macOS, 6 on Linux. */
	private static final int LC_ALL = Platform.isLinux() ? 6 : 0;

	private interface CLibrary extends Library {
		String setlocale(int category, String locale);
	}

	private static CLibrary clib;

	private NativeLocaleUtils() {
	}

	private static synchronized CLibrary clib() {
		if (clib == null) {
			clib = Native.load(Platform.isWindows() ? "msvcrt" : "c", CLibrary.class);
		}
		return clib;
	}

	/**
	 * Runs the task with the process locale set to "C", then puts the previous locale back. Calls
	 * are serialized, because the locale belongs to the whole process.
	 */
	public static synchronized void runWithBasicLocale(Runnable task) {
		String previous = null;
		CLibrary lib = null;
		try {
			lib = clib();
			previous = lib.setlocale(LC_ALL, null);
			lib.setlocale(LC_ALL, "C");
		} catch (Throwable t) {
			_log.warn("Could not set the C locale", t);
		}
		try {
			task.run();
		} finally {
			if (lib != null && previous != null) {
				lib.setlocale(LC_ALL, previous);
			}
		}
	}
}
