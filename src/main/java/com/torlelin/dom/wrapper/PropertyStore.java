package com.torlelin.dom.wrapper;

import com.torlelin.k.util.Asserts;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.Property2;

import java.util.LinkedHashMap;

import org.apache.commons.lang3.mutable.MutableObject;

public abstract class PropertyStore {
	protected LinkedHashMap<String, Property2> properties = DumpNode.newPropertyMap();

	protected PropertyStore() {
	}

	protected Iterable<Property2> getValues(NameFilter filter) {
		return properties.values();
	}

	protected LinkedHashMap<String, Property2> swapProperties() {
		LinkedHashMap<String, Property2> prevProperties = properties;
		properties = DumpNode.newPropertyMap();
		return prevProperties;
	}

	protected void putProperty(String name, Property2 value) {
		// The key has to equal the property's type, because lookups and XML parsing key properties
		// by type.
		Asserts.checkEquals(name, value.getType(), "PropertiesWrapper.put(type != value.type)", DumpNode._log);
		properties.put(name, value);
	}

	protected void remove(String name) {
		properties.remove(name);
	}

	// Name must be already mapped.
	protected boolean lookupProperty(String name, MutableObject<Property2> result, boolean handleLegacy) {
		Property2 prop = null;
		// A key stored with a null value still counts as present, and getProperty returns null for
		// it.
		boolean contains = properties.containsKey(name);
		if (contains && result != null) {
			prop = properties.get(name);
		}
		if (result != null) {
			result.setValue(prop);
		}
		return contains;
	}

	protected abstract PropertyStore newPropertyStore();
}
