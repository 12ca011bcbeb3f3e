package com.torlelin.report.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The debug properties of one report step, in insertion order until sorted by key.
 */
public class ResultDebugProperties {
	private final List<Property> properties = new ArrayList<>();

	/**
	 * Replaces the value of an existing key, or adds the key at the end.
	 */
	public void put(String key, String value) {
		int i = properties.indexOf(new Property(key));
		if (i >= 0) {
			properties.get(i).setValue(value);
		} else {
			properties.add(new Property(key, value));
		}
	}

	public String get(String key) {
		int i = properties.indexOf(new Property(key));
		return i >= 0 ? properties.get(i).getValue() : null;
	}

	public List<Property> getProperties() {
		return properties;
	}

	public void sort() {
		properties.sort(Comparator.comparing(Property::getKey, Comparator.nullsFirst(Comparator.naturalOrder())));
	}

	@Override
	public String toString() {
		return "ResultDebugProperties " + properties;
	}
}
