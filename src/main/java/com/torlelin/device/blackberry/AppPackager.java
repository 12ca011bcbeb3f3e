/*
 * Copies a packaged app file into the device APK directory as <base>.1.cod and writes a sibling
 * <base>.1.properties file holding the app name and the BB device type. Any I/O failure propagates
 * as IOException; otherwise it returns true.
 */
package com.torlelin.device.blackberry;

import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.imagestudio.model.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class AppPackager {
	
	public static boolean packCodFile( File zipFile ) throws IOException{
		
		String nameWithExtension = zipFile.getName();
		// The base name drops everything from the last dot, so "app.v2.zip" gives "app.v2"; a name
		// with no dot makes lastIndexOf return -1 and substring throws.
		String name = nameWithExtension.substring(0, nameWithExtension.lastIndexOf("."));
		int version = 1;
		File bnFile = new File(DeviceUtils.getApkDirectory(),name + "." + version +".cod");
		
		File propertiesFile = new File(bnFile.getParentFile(),name + "." + version + ".properties");
		
		Properties prop = new Properties();
		prop.setProperty("appName", name);
		prop.setProperty("type", DeviceType.BB.toString());
		
		propertiesFile.getParentFile().mkdirs();
		FileWriter fw = new FileWriter(propertiesFile);
		prop.store(fw, null);
		fw.close();
		
		FileUtils.copyFile(zipFile,bnFile);
		
		return true;
	}

}
