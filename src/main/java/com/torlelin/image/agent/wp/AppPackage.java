/*
 * Holds an app name, a directory and an appx flag, and derives the package and properties file
 * names from them; findFile returns the package in the directory, or null when that file does not
 * exist.
 */
package com.torlelin.image.agent.wp;

import java.io.File;

class AppPackage {
	private String appName;
	private File directory;
	private boolean appx;

	public AppPackage(String appName, File directory, boolean appx) {
		this.appName = appName;
		this.directory = directory;
		this.appx = appx;
	}

	public File findFile() {
		File appFile = null;
		if (appx) {
			appFile = new File(directory, appName + ".appx");
		} else {
			appFile = new File(directory, appName + ".xap");
		}
		return appFile.exists() ? appFile : null;
	}

	public String getName() {
		return appName;
	}

	public String getPackageFileName() {
		if (appx) {
			return buildFileName(".appx");
		} else {
			return buildFileName(".xap");
		}
	}

	public String getPropertiesFileName() {
		return buildFileName(".properties");
	}

	/**
	 * For appName "Maps" and ".appx" this gives "Maps.1.appx", while findFile looks for
	 * "Maps.appx" without the ".1".
	 */
	private String buildFileName(String extension) {
		return appName + ".1" + extension;
	}
}
