package com.torlelin.image.report;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and the MP4 files the device video recorder writes.
 */
class VideoFileFilter extends FileFilter {
	VideoFileFilter(ReportToolBar toolBar) {
		super();
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".mp4");
	}

	@Override
	public String getDescription() {
		return "Video File (*.mp4)";
	}
}
