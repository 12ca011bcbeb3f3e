/*
 * Holds the description of one installed iOS application: bundle id, install path, debug flag,
 * version, bundle names, executable name, URL schemes and code signature. Values are set once
 * through the constructor and there are no setters. Launchers read these values to match a bundle
 * id or URL scheme against the apps installed on a device.
 */
package com.torlelin.device.ios;

import java.util.ArrayList;
import java.util.Collection;

public class AppInfo {

	private String bundleId;
	private String path;
	private boolean debug;
	private String version;
    private String bundleName;
    private String bundleDisplayName;
    private String bundleExecutable;
	private Collection<String> urlSchemes;
    private String codeSignature;

	public AppInfo(String bundleId, String path, boolean debug, String version, 
            Collection<String> urlSchemes, String bundleName, String bundleDisplayName, 
            String bundleExecutable, String codeSignature) {
		this.bundleId = bundleId;
		this.path = path;
		this.debug = debug;
		this.version = version;
        this.bundleName = bundleName;
        this.bundleDisplayName = bundleDisplayName;
        this.bundleExecutable = bundleExecutable;
		// Copies the schemes into a new list, so later changes to the caller's collection do not
		// reach this object. A null collection makes this constructor throw NullPointerException.
		this.urlSchemes = new ArrayList<>(urlSchemes);
        this.codeSignature = codeSignature;
	}

	public String getBundleId() {
		return bundleId;
	}

	public String getPath() {
		return path;
	}

    public String getCodeSignature() {
        return codeSignature;
    }
	
	public boolean isDebug() {
		return debug;
	}

	public String getVersion() {
		return version;
	}
	
	/**
	 * Returns the stored list itself, so a caller that adds or removes schemes changes this
	 * object.
	 */
	public Collection<String> getUrlSchemes() {
		return urlSchemes;
	}
    
    public String getBundleName() {
        return bundleName;
    }
    
    public String getBundleDisplayName() {
        return bundleDisplayName;
    }
    
    public String getBundleExecutable() {
        return bundleExecutable;
    }

	/**
	 * Only the bundle id, path, debug flag and version appear in the text. The names, schemes and
	 * signature are left out.
	 */
	@Override
	public String toString() {
		return "{" +
				"bundleId='" + bundleId + '\'' +
				", path='" + path + '\'' +
				", debug=" + debug +
				", version='" + version + '\'' +
				'}';
	}
}
