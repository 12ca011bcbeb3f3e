/*
 * Implements every StudioCallbacks method as a no-op. Void methods have empty bodies, methods
 * returning objects return null, showEridump returns false and getScriptIndex returns 0. Code
 * using it must therefore cope with null results, such as no captured image, no scene and no
 * configuration map.
 */
package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.image.DeviceControl;
import com.torlelin.imagestudio.loglevel.LogLevel;
import com.torlelin.imagestudio.model.Scene;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.swing.ProgressMonitor;

public class NoOpImageListener implements StudioCallbacks {

	@Override
	public BufferedImage captureScene(DeviceControl dev) {
		// No image is captured, so callers get null rather than an empty image.
		return null;
	}

	@Override
	public void reportEvent(String scriptName, String device, LogLevel level) {
	}

	@Override
	public int getScriptIndex() {
		// Always reports index 0 whatever has run.
		return 0;
	}

	@Override
	public Scene capture(String scriptName, File outSuitDir,
			boolean scriptUsesScreen) {
		return null;
	}

	@Override
	public void onExecutionEnded() {
	}

	@Override
	public String updateEntityFromPropFile(File propFile, String command) {
		return null;
	}

	@Override
	public void onApplicationChanged() {
	}

	@Override
	public String[] showConfigurationDialog() {
		return null;
	}

	@Override
	public void exit() {
	}

	@Override
	public void runAutomation(boolean runAll, File file, File outDir, Device dev,
			String devName, String scriptName, String srcRoot,
			ProgressMonitor progressMonitor, boolean appiumIsWeb, boolean iosUpdate, boolean launchUnity, boolean isUnityWorkspace) {
	}
	
	@Override
	public boolean showEridump(String osId, String execution) {
		return false;
	}

	@Override
	public Map<String, String> readConfig(String project, String configurationName,
			boolean save) {
		// Returns null rather than an empty map, even when save is true.
		return null;
	}
}
