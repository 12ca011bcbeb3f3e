/*
 * Extends AppConfiguration with typed access to ProjectProperty values and an in-memory layer of
 * overrides and removed keys on top of the loaded properties. Typed getters look up the raw string
 * under the property key through getPropertyValue, which merges overrides and strips removed keys,
 * then hand it to ProjectProperty for defaulting and validation. A static product name drives the
 * shared instance: changing it rebuilds product defaults and installs a fresh instance. The class
 * also builds the device API adapter and paths to tools under the application base directory.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.appconfig.MobileDeviceInterface;
import com.torlelin.utils.OperatingSystemUtil;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Properties;

public class StudioConfiguration extends AppConfiguration {
	private static String productName="seetest";
	protected Properties overrides = null;
	protected ArrayList<String> removedKeys = null;
	
	/**
	 * Steps run in order: the field is set first because PRODUCT_NAME is read back from it, then
	 * productDefaults is rebuilt, and only then is a new StudioConfiguration created and installed
	 * as the shared instance. Overrides held by the previous instance are not carried over, since
	 * the new one starts with none. Static synchronization keeps concurrent renames from
	 * interleaving.
	 */
	private static synchronized void applyProductName(String newName) {
	
			productName = newName;
			PRODUCT_NAME = getConfiguredProductName();
			
			productDefaults = createProductDefaults();
			
			StudioConfiguration studioConfiguration = new StudioConfiguration();
			AppConfiguration.setInstance(studioConfiguration);
		}
	
	/**
	 * Fails fast with IllegalStateException when no instance has been installed; the cast assumes
	 * the installed instance is a StudioConfiguration.
	 */
	public static StudioConfiguration getInstance() {
    	AppConfiguration instance = AppConfiguration.getInstance();
        if (instance == null) {
            throw new IllegalStateException("EngineConfiguration was not initialized properly. Need to call initWithProgDirName() in main().");
        }
        return (StudioConfiguration)instance;
    }
	
	/**
	 * Performs no null check of its own, unlike getInstance.
	 */
	public static StudioConfiguration getInstance2() {
		return (StudioConfiguration) AppConfiguration.getInstance2();
	}
	
	public static String getConfiguredProductName() {
		return productName;
	}
	
	public static void setProductName(final String productName) {
		applyProductName(productName);
	}
	
	@Override
	public String getPropertyValue(final String key) {
        final Properties props = getProperties();

        // Overrides are merged into the loaded properties before the lookup, so an override
        // replaces the loaded value for the same key.
        if (overrides != null) {
            props.putAll(overrides);
        }

        // Removals run after overrides, so once a key is in removedKeys it stays hidden even if a
        // later putOverride gives it a value.
        if (removedKeys != null) {
            for (String removedKey : removedKeys) props.remove(removedKey);
        }

        return props.getProperty(key);
    }
	
	public String getStringProperty(ProjectProperty property) {
		return property.validateOrGetDefaultStringValue( getPropertyValue(property.toString()) );
	}
	
	public Properties loadAppProperties(boolean merge) {
	        // Looks for app.properties in the configuration location first and falls back to the
	        // application base directory; if neither exists an empty Properties is returned, and a
	        // read failure is rethrown unchecked.
	        File appPropertiesFile = new File(getConfigurationFile(), "app.properties");
	        if (!appPropertiesFile.exists())
	            appPropertiesFile = new File(getApplicationBaseDir(), "app.properties");
	        if (appPropertiesFile.exists()) {
	            final Properties appProps = new Properties();
	            try (FileReader reader = new FileReader(appPropertiesFile)) {
	                appProps.load(reader);
	            } catch (Exception e) {
	                throw new RuntimeException(e);
	            }
	            // With merge, the same override-then-remove order as getPropertyValue is applied,
	            // but only to the file's contents.
	            if (merge) {
	                if (overrides != null) appProps.putAll(overrides);
	                if (removedKeys != null) {
	                    for (String removedKey : removedKeys) appProps.remove(removedKey);
	                }
	            }            
	            return appProps;
	        }
	        return new Properties();
	    }
	
	public void setProperty(final ProjectProperty property, final String value) {
		
		// An invalid value only logs a warning; it is stored regardless under the property's key.
		property.testValidity(value, true);
		
		setProperty(property.toString(), value);
	}
	
	public boolean getBooleanProperty(final ProjectProperty property) {
		return property.validateOrGetDefaultBooleanValue( getPropertyValue(property.toString()) );
	}
	
	public Integer getIntegerProperty(final ProjectProperty property) {
		return property.validateOrGetDefaultIntegerValue( getPropertyValue(property.toString()) );
	}
	
	public String getAdbPath() {
        // Builds base/bin/adb/adb.exe on Windows and base/bin/adb/adb elsewhere.
        File adbDir = new File(getApplicationBaseDir(), "bin");
        adbDir = new File(adbDir, "adb");
        if (OperatingSystemUtil.isWindows())
            return new File(adbDir,"adb.exe").getAbsolutePath();
        else
            return new File(adbDir,"adb").getAbsolutePath();
    }
	
	/**
	 * A null value marks the key as removed instead of storing it, since Properties does not
	 * accept null values; the overrides object is created either way.
	 */
	public void putOverride(final String key, final String value) {
        if (overrides == null) {
            overrides = new Properties();
        }
        if (value != null) {
            overrides.setProperty(key, value);
        } else {
            if (removedKeys == null) removedKeys = new ArrayList<String>();
            removedKeys.add(key);
        }
    }
	
	/**
	 * Reports only what overrides holds, so both a key never overridden and a key removed through
	 * a null putOverride give null.
	 */
	public String getOverride(final String key) {
		return overrides == null ? null : overrides.getProperty(key);
	}
	
	@Override
	public MobileDeviceInterface getDeviceApi() {
		// A new adapter is built on every call, and it reads this configuration live instead of
		// copying values.
		return new MinicapConfig(this);
	}
	
	public String getChromeDriverPath() {
        // Resolves under base/bin/adb/chrome-driver, using the .exe name on any system for which
        // isNotOsx is true.
        File bindir = new File(new File(getApplicationBaseDir(), "bin"), "adb");
        bindir = new File(bindir, "chrome-driver");
        if (OperatingSystemUtil.isNotOsx())
            return new File(bindir,"experi_chromedriver.exe").getAbsolutePath();
        else
            return new File(bindir,"experi_chromedriver").getAbsolutePath();
    }
}
