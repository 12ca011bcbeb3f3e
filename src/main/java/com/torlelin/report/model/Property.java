package com.torlelin.report.model;

/**
 * A key and value of a step's debug properties; equal by key.
 */
public class Property {
	private String key;
	private String value;

	public Property(String key) {
		this.key = key;
	}

	public Property(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Property && (key == null ? ((Property) o).key == null : key.equals(((Property) o).key));
	}

	@Override
	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
