package com.torlelin.lcmt.model;

import javax.swing.ImageIcon;

/**
 * One option of a selection field or completion: its key, the object it stands for, the text
 * shown and an optional icon.
 */
public class Suggestion {
	public final Object key;
	public final Object value;
	public final String displayName;
	public final ImageIcon icon;

	public Suggestion(Object key, Object value, String displayName, ImageIcon icon) {
		this.key = key;
		this.value = value;
		this.displayName = displayName;
		this.icon = icon;
	}

	/** An option that is its own key, value and text. */
	public Suggestion(String value) {
		this(value, value, value, null);
	}

	@Override
	public String toString() {
		return displayName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Suggestion && java.util.Objects.equals(key, ((Suggestion) o).key);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(key);
	}
}
