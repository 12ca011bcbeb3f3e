package com.torlelin.image.agent.report;

import java.io.File;
import java.util.Comparator;

/**
 * Orders candidate font directories so the one holding the most entries comes first; PdfReport
 * configures its fonts from the first directory after sorting.
 */
class ConsoleProgressListener implements Comparator<File> {

	@Override
	public int compare(File o1, File o2) {
		return Integer.compare(count(o2), count(o1));
	}

	private static int count(File dir) {
		String[] names = dir.list();
		return names == null ? 0 : names.length;
	}
}
