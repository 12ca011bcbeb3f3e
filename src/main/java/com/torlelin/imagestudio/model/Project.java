/*
 * Holds the settings of one project folder and stores them as Java properties in the .project file
 * in its base directory. Properties are read lazily into a cache guarded by lock, and callers
 * receive copies through snapshotProperties. Each saveProperty call rewrites the whole file from a
 * fresh copy. Lookups fall back to StudioConfiguration when the project file lacks a key.
 * Construction creates the folder and a default zone file if they are absent, and load builds a
 * Project from an existing folder.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.device.DeviceManager;
import com.torlelin.image.DomainXmlWriter;
import com.torlelin.image.ImageZone;
import com.torlelin.image.MobilePlatform;
import com.torlelin.image.agent.LanguageTranslator;
import com.torlelin.recorder.ScreenMetrics;
import com.torlelin.utils.MessageBundle;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Project implements ProjectSettings{
	private static Logger _log = Logger.getLogger(Project.class);
	private String description;
	/**
	 * @return the languageProperties
	 */
	@Override
	public LanguageTranslator getLanguageProperties() {
		return languageProperties;
	}
	/**
	 * Chooses the screen metrics in getRecorder and takes part in equals and hashCode.
	 */
	private MobilePlatform platform = MobilePlatform.GENERIC;
	/**
	 * -1 means not yet known; getVersion then resolves it from the stored properties.
	 */
	private int version=-1;
	/**
	 * Explicit flag; isMobileEnabled also reports true while a device is connected.
	 */
	private boolean mobile = false;
	private LanguageTranslator languageProperties = new LanguageTranslator();

	/**
	 * @param languageProperties the languageProperties to set
	 */
	public void setLanguageProperties(LanguageTranslator languageProperties) {
		this.languageProperties = languageProperties;
	}
	private java.io.File baseDirectory;
	private String applicationName;
	/**
	 * Null until first read; afterwards it holds the file's contents and is replaced as a whole
	 * after each successful save.
	 */
	private Properties properties = null;
	private final Object lock = new Object();
	/**
	 * init replaces this default with the stored lastZone value whenever a base directory is
	 * given.
	 */
	private String lastZone="default";
	
	/**
	 * The base directory must be set before init, because init creates that directory, writes the
	 * default zone there and reads the properties stored in it.
	 */
	public Project(java.lang.String applicationName, java.io.File baseDirectory, int signature){
		this.applicationName = applicationName;
		setBaseDirectory(baseDirectory);
		this.version=signature;
		init();
	}
	
	public ScreenMetrics getRecorder() {
		
		// Only the IPHONE platform gets iPhone metrics.
		if (platform == MobilePlatform.IPHONE) {
			return ScreenMetrics.iphoneMetrics;
		} else {
			return ScreenMetrics.defaultMetrics;
		}
	}

	/**
	 * Each saveProperty call rewrites the file, so this writes it up to six times. A null
	 * description removes its key, while a null application name leaves the stored one untouched.
	 */
	public void saveProperties() {
		if(applicationName!=null)
			saveProperty("app.name", applicationName);
		saveProperty("description",description);
		saveProperty("platform", platform.name());
		saveProperty("version", Integer.toString(version));
		saveProperty("mobile", Boolean.toString(mobile));
		saveProperty("lastZone", lastZone);
	}
	

	/**
	 * Resolved once and cached. A missing or unparseable value gives 1, so "3" yields 3 and "x"
	 * yields 1.
	 */
	public int getVersion() {
		if(version!=-1)
			return version;
		version = 1;
		String versionString = getProperty("version");
		if(versionString!=null){
			try{
				version = Integer.parseInt(versionString);
			}
			catch(Throwable t){
			}
		}
			
		
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public boolean hasApplicationName() {
		return applicationName!=null && !applicationName.isEmpty();
	}

	public void saveProperty(String key, String value) {
		File propertiesFile = new File(baseDirectory, ".project");

		// Edits a copy, so the cache changes only after the file has been stored; a failed write
		// is logged and keeps the old cache.
		Properties properties = snapshotProperties(); 

		// A null value deletes the key instead of storing it.
		if (value == null) {
			properties.remove(key);
		}
		else {
			properties.setProperty(key, value);
		}
		
		synchronized(lock) {
			try (FileWriter stream = new FileWriter(propertiesFile)) {
				properties.store(stream, null);
				this.properties = properties;
			}
			catch (IOException ex) {
				_log.error("Got an exception.",ex);
			}
		}
	}

	public String getProperty(String key){
		Properties props = snapshotProperties();
		String result = props.getProperty(key);
		if(result!=null)
			return result;
		// Keys missing from the project file are looked up in the studio configuration.
		return StudioConfiguration.getInstance2().getProperty(key);
	}
	
	public String getPropertyOrDefault(String key, String defaultValue){
		String ret = getProperty(key);
		if (null == ret){
			return defaultValue;
		}
		return ret;
	}

	/**
	 * A missing file gives empty properties, while an unreadable file raises a RuntimeException.
	 * snapshotProperties calls this while already holding lock, which Java monitors allow.
	 */
	private void loadProperties() {
		File propertiesFile = new File(baseDirectory, ".project");
		Properties newProperties = null;

		synchronized(lock) {
			if (propertiesFile.exists()) {
				newProperties = new Properties(); 
				try (FileReader reader = new FileReader(propertiesFile)) {
					newProperties.load(reader);
				} catch (IOException exception) {
					throw new RuntimeException("Could not read project properties from "+propertiesFile, exception);
				}
			}
			if (newProperties == null) {
				properties = new Properties();
			} else {
				properties = newProperties;
			}
		}
	}
	
	@Override
	public Properties snapshotProperties() {
		synchronized(lock) {
			if (properties == null) {
				loadProperties();
			}
			
			// Callers receive a copy, so their changes never reach the cache.
			Properties copy = new Properties();
			copy.putAll(properties);
			return copy;
		}
	}
	
	public String getStringProperty(ProjectProperty property) {
		// Validation and the fallback default belong to ProjectProperty, keyed by its toString
		// value.
		return property.validateOrGetDefaultStringValue(getProperty(property.toString()));
	}
	
	public boolean getBooleanProperty(ProjectProperty property) {
		return property.validateOrGetDefaultBooleanValue(getProperty(property.toString()));
	}
	
	public int getIntegerProperty(ProjectProperty property){
		// The raw value passes through the string check first, then the integer check.
		return property.validateOrGetDefaultIntegerValue(getStringProperty(property));
	}

	public File getMetadataDir() {
		// The directory is created on demand.
		File metadataDir = new File(getBaseDirectory(), ".metadata");
		if(!metadataDir.exists())
			metadataDir.mkdirs();
		return metadataDir;
	}

	public int getFormatVersion() {
		return 8;
	}
	
	/**
	 * Strips the base path and one separator, so base /p and file /p/a/b.txt give "a/b.txt". The
	 * file must lie under the base directory.
	 */
	public String getRelativePath(File file) {
		String basePath = getBaseDirectory().getAbsolutePath();
		String filePath = file.getAbsolutePath();
		return filePath.substring(basePath.length() + 1);
	}
	

	public java.lang.String getApplicationName() {
		return applicationName;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public java.io.File getBaseDirectory() {
		return baseDirectory;
	}
	public void setBaseDirectory(java.io.File basedirectory) {
		this.baseDirectory = basedirectory;
	}
	
	public int hashCode() {
		// Uses the same three fields as equals, keeping the two consistent.
		return java.util.Objects.hash(baseDirectory, applicationName, platform);
	}

	private void init() {
		// Without a base directory nothing is created or read.
		if(baseDirectory==null)
			return;
		if(!baseDirectory.exists())
			baseDirectory.mkdirs();
		ImageZone defaultZone = new ImageZone(new File(baseDirectory,"default.xml"), "default", new ArrayList<>(),
				null);
		// An existing default zone is never overwritten; only a new one is written, marked
		// full-window.
		if(!defaultZone.getFile().exists()){
			defaultZone.setFullWindow(true);
			DomainXmlWriter.write(defaultZone);
		}
		lastZone=getProperty("lastZone");
	}

	/**
	 * Two projects are equal when base directory, application name (null-aware) and platform all
	 * match.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Project))
			return false;
		if (obj == this)
			return true;
		Project rhs = (Project) obj;
		if (baseDirectory == null) {
			if (rhs.getBaseDirectory() != null)
				return false;
		} else if (!baseDirectory.equals(rhs.getBaseDirectory()))
			return false;
		if (applicationName == null) {
			if (rhs.getApplicationName() != null)
				return false;
		} else if (!applicationName.equals(rhs.getApplicationName()))
			return false;
		if(!platform.equals(rhs.getPlatform()))
			return false;
		return true;
	}
	

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public static Project load(File folder){
		// Starts with no name and version -1, then fills each value from the folder's stored
		// properties.
		Project project=new Project(null, folder, -1);
		project.setApplicationName(project.getProperty("app.name"));
		project.setDescription(project.getProperty("description"));
		// Mobile is set only when its key exists; any error leaves it false.
		try{
			String b = project.getProperty("mobile");
			if(b!=null)
			project.setMobile(project.getBooleanProperty(ProjectProperty.MOBILE));
		}
		catch(Throwable t){
			
		}
		// A stored version is parsed by getVersion; otherwise the version becomes 1.
		if(project.getProperty("version")!=null){
			project.getVersion();
		}
		else{
			project.setVersion(1);
		}
		String platformStr = project.getProperty("platform");
		// An unrecognized platform name makes valueOf throw, so load fails.
		if(platformStr!=null && MobilePlatform.valueOf(platformStr)!=null)
			project.setPlatform(MobilePlatform.valueOf(platformStr));
		System.out.println(project.toString());
		return project;
	}

	public String toString(){
		// Requires a base directory.
		return MessageBundle.getString("projectToString",getBaseDirectory().getAbsolutePath(),getApplicationName());
	}

	/**
	 * @return the platform
	 */
	public MobilePlatform getPlatform() {
		return platform;
	}

	/**
	 * @param platform the platform to set
	 */
	public void setPlatform(MobilePlatform platform) {
		this.platform = platform;
	}

	public String getAdbPath() {
		// A project-level adb.path overrides the studio-wide one.
		if(getProperty("adb.path")!=null){
			return getProperty("adb.path");
		}
		return StudioConfiguration.getInstance2().getAdbPath();
	}
	public String getChromeDriverPath(){
		return StudioConfiguration.getInstance2().getChromeDriverPath();
	}

	@Override
	public String getAgentAddress() {
		return getProperty("agent.address");
	}

	@Override
	public boolean isMobileEnabled() {
		// True when the flag is set or at least one device is connected.
		boolean mobileDevice = DeviceManager.getInstance().getDevices().size()>0;
		
		return mobile || mobileDevice;
	}

	public void setMobile(boolean mobile) {
		this.mobile=mobile;
	}
	
	@Override
	public String getLastTest() {
		return getProperty("last.test");
	}
	@Override
	public void setLastTest(String test) {
		// Written to the file at once.
		saveProperty("last.test", test);
	}

	/**
	 * @return the lastZone
	 */
	@Override
	public String getLastZone() {
		return lastZone;
	}
	/**
	 * @param lastZone the lastZone to set
	 */
	public void setLastZone(String lastZone) {
		// Kept in memory only until saveProperties writes it.
		this.lastZone = lastZone;
	}
}
