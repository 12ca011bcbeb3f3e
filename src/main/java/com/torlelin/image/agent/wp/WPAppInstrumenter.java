/*
 * Detects Windows Phone app packages by file extension and builds instrumented copies of them in
 * the apks directory. instrumentApp reads the manifest and writes a properties file with the
 * title, product id, version and WP8 type. It then copies the source to a non-instrumented file
 * and asks the WPDeviceManager singleton to instrument that copy twice: into the returned file,
 * and, with the flag true, into an emulator file. If the manager says the input is already
 * instrumented, the plain copy becomes the result. Any other non-zero status from the first call
 * is thrown by checkStatus.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.wp.AppManifest;
import com.torlelin.device.wp.WPConnectionManager;
import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.licenseutil.LicenseUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class WPAppInstrumenter { 
	private static Logger log = Logger.getLogger(WPAppInstrumenter.class);
	/**
	 * Lower-case suffixes matched by isWpAppFile, which lower-cases the name first, so "Game.XAP"
	 * matches ".xap".
	 */
	private static List<String> appExtensions = new LinkedList<String>();
	protected static List<String> locatorAttributes = new LinkedList<String>();
	
	static {
		locatorAttributes.add("class");
		locatorAttributes.add("baseClass");
		locatorAttributes.add("name");
		locatorAttributes.add("text");
		locatorAttributes.add("content");
		locatorAttributes.add("partial_text");
		appExtensions.add(".xap");
		appExtensions.add(".appx");
		appExtensions.add(".appxbundle");
	}
	
	public static boolean isWpAppFile(String fileName) {
		for (String extension : appExtensions) {
			// A null name fails every test, so isWpAppFile(null) returns false.
			if ((fileName != null) && fileName.toLowerCase().endsWith(extension)) return true;
		}
		return false;
	}
	
	/**
	 * Lets the IOExceptions from FileWriter, store and copyFile leave this method unchecked.
	 */
	@SneakyThrows
	public static File instrumentApp(File wpAppFileToInstrument) {		
		AppManifest manifest = null;
		String deviceId = null;
		// The number is fixed at 1, so a title "Maps" with source "maps.xap" gives Maps.1.xap,
		// __wp_emulator.Maps.1.xap, non_instr_Maps.1.xap and Maps.1.properties, all in the apks
		// directory.
		int deviceNumber = 1;
		manifest = WPConnectionManager.parseAppManifest(wpAppFileToInstrument);

		String appName = manifest.getTitle();
		String productId = manifest.getProductId();
		String versionName = manifest.getVersion();
		// Takes the suffix from the last dot inclusive, so "game.v2.appx" gives ".appx"; the name
		// must contain a dot or substring(-1) throws.
		String appExtension = wpAppFileToInstrument.getName().substring(wpAppFileToInstrument.getName().lastIndexOf('.'));

		String licenseKey = LicenseUtils.getLicenseHolder().getLicenseKey();
		
		File resultApk = new File(DeviceUtils.getApkDirectory(), appName + "." + deviceNumber + appExtension); // default instrumented target file is in apks dir
		File emulatorApk = new File(DeviceUtils.getApkDirectory(), "__wp_emulator." + appName + "." + deviceNumber + appExtension);
		File nonInstrumentedApk = new File(DeviceUtils.getApkDirectory(), "non_instr_" + appName + "." + deviceNumber + appExtension);
		// Same File object as resultApk, so instrumenting into it fills the file that is returned.
		File temporaryInstrumentedApk = resultApk;
		
		File properties = new File(resultApk.getParentFile(), appName + "." + deviceNumber + ".properties");

		// When the source already sits in the apks directory, earlier outputs are left in place.
		if (wpAppFileToInstrument.exists()) {
			// the source file lies outside the apks directory, so previous outputs are stale
			if (!wpAppFileToInstrument.getParentFile().equals(DeviceUtils.getApkDirectory())) {
				nonInstrumentedApk.delete();
				temporaryInstrumentedApk.delete();
				emulatorApk.delete();
				properties.delete();
				
			}
		}
		Properties props = new Properties();
		props.setProperty("appName", appName);
		props.setProperty("productId", productId);
		props.setProperty("versionName", versionName);
		props.setProperty("type", DeviceType.WP8.toString());
		// FileWriter fails if the apks directory does not exist yet.
		properties.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(properties);
		props.store(writer, null);
		writer.close();
		
		// The instrumenter works on this copy, so the source file is never written.
		FileUtils.copyFile(wpAppFileToInstrument, nonInstrumentedApk);
		WPGeneralMsg res = WPDeviceManager.getInstance().instrumentApplication(nonInstrumentedApk.getAbsolutePath(), temporaryInstrumentedApk.getAbsolutePath(), false, licenseKey);
		// The already-instrumented case is recognised only by this exact description with a
		// non-zero code; any other wording goes to checkStatus and throws.
		if ((res.getStatusCode() != 0) && ("The input XAP has been already instrumented".equals(res.getStatusDescription()))) {
			log.debug("The input XAP has been already instrumented");
			FileUtils.copyFile(nonInstrumentedApk, temporaryInstrumentedApk);
		} else {
			WPAppInstrumenter.checkStatus(res);
			// The emulator build reads the same non-instrumented copy, so that copy is deleted
			// only after this call; in the other branch it is kept.
			WPDeviceManager.getInstance().instrumentApplication(nonInstrumentedApk.getAbsolutePath(), emulatorApk.getAbsolutePath(), true, licenseKey);
			nonInstrumentedApk.delete();
		}
		return resultApk;
	}
	
	/**
	 * Returns true for status 0 and throws a RuntimeException carrying the description otherwise,
	 * so it never returns false.
	 */
	public static boolean checkStatus(WPGeneralMsg msg) {
		if (msg.getStatusCode() == 0) return true;
		throw new RuntimeException(msg.getStatusDescription());
	}
}
