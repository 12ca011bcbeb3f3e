/*
 * Three orientations, each with a braced upper-case key and a lower-case name. getOrientation maps
 * a name ignoring case and sends null or any unknown name to AUTO_ROTATE.
 */
package com.torlelin.device;

public enum Orientation {
	PORTRAIT("{PORTRAIT}", "portrait"), LANDSCAPE("{LANDSCAPE}", "landscape"), AUTO_ROTATE("{AUTO_ROTATE}", "auto_rotate")
	;

	private final String keyName;
	private final String name;

	private Orientation(String keyName, String name) {
		this.name = name;
		this.keyName = keyName;
	}

	/**
	 * Overloads rather than overrides Object.equals, so it is picked only when the argument's
	 * static type is String.
	 */
	public boolean equals(String name) {
		return (name == null) ? false : name.equalsIgnoreCase(this.name);
	}

	/**
	 * '{landscape}' is upper-cased to '{LANDSCAPE}' and matches; the braces are required.
	 */
	public boolean equalsKey(String keyName) {
		return (keyName == null) ? false : keyName.toUpperCase().equals(this.keyName);
	}

	public final String getName() {
		return name;
	}

	public final String getKeyName() {
		return keyName;
	}

	public static Orientation getOrientation(String name) {
		if (PORTRAIT.equals(name)) {
			return PORTRAIT;
		} else if (LANDSCAPE.equals(name)) {
			return LANDSCAPE;
		}  else
			return AUTO_ROTATE;
	}

	public Orientation opposite() {
		switch (this) {
		case PORTRAIT:
			return LANDSCAPE;
		case LANDSCAPE:
			return PORTRAIT;
		default:
			return this;
		}
	}

	public boolean isLandscape() {
		return LANDSCAPE.equals(name);
	}

	public boolean isAutoRotate() {
		return AUTO_ROTATE.equals(name);
	}
}
