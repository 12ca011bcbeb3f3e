/*
 * Lists the project-level settings the studio reads and writes: identity, versions, paths, stored
 * properties, and the last zone and test. Project implements it.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.agent.LanguageTranslator;

import java.io.File;
import java.util.Properties;

public interface ProjectSettings {

	int getVersion();

	File getBaseDirectory();
	
	String getLastTest();

	/**
	 * @return the languageProperties
	 */
	LanguageTranslator getLanguageProperties();

	String getProperty(String propertyName);

	/**
	 * Delegates unchanged to getProperty, so implementers need not override it.
	 */
	default String getProperty6(String propertyName) {
		return getProperty(propertyName);
	}

	String getApplicationName();

	String getAdbPath();

	String getChromeDriverPath();

	boolean getBooleanProperty(ProjectProperty alwaysOn);

	int getIntegerProperty(ProjectProperty alwaysOn);
	
	String getLastZone();

	void saveProperty(String key, String value);

	Properties snapshotProperties();

	void saveProperties();

	void setLastZone(String newZoneName);

	String getRelativePath(File currentScriptFile);

	String getStringProperty(ProjectProperty selection);

	boolean hasApplicationName();

	void setApplicationName(String applicationName);

	boolean isMobileEnabled();

	void setLastTest(String text);

	void setMobile(boolean mobile);

	String getDescription();

	void setDescription(String description);


	String getAgentAddress();


}
