/*
 * Insertion-ordered map from property name to NodeProperty that holds one DumpNode's properties.
 * Names are used exactly as given; DumpNode maps them before lookups but not before writes.
 */
package com.torlelin.dom.wrapper;

import com.torlelin.k.util.Asserts;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.NodeProperty;

import java.util.LinkedHashMap;

import org.apache.commons.lang3.mutable.MutableObject;

public abstract class PropertyStore {
	protected LinkedHashMap<String, NodeProperty> properties = DumpNode.newPropertyMap();

	protected PropertyStore() {
	}

	protected Iterable<NodeProperty> getValues(NameFilter filter) {
		return properties.values();
	}

	/**
	 * The caller takes over the old map; this store continues with an empty one.
	 */
	protected LinkedHashMap<String, NodeProperty> swapProperties() {
		LinkedHashMap<String, NodeProperty> prevProperties = properties;
		properties = DumpNode.newPropertyMap();
		return prevProperties;
	}

	/**
	 * Expects name to equal value.getType(); a mismatch is reported through Asserts with
	 * DumpNode's logger, and a null value throws NullPointerException at getType.
	 */
	protected void putProperty(String name, NodeProperty value) {
		Asserts.checkEquals(name, value.getType(), "PropertiesWrapper.put(type != value.type)", DumpNode._log);
		properties.put(name, value);
	}

	protected void remove(String name) {
		properties.remove(name);
	}

	// Name must be already mapped.
	protected boolean lookupProperty(String name, MutableObject<NodeProperty> result, boolean handleLegacy) {
		// Returns whether the key exists; when a holder is given it is always set, to null for an
		// absent key, so a reused holder never keeps a stale value.
		NodeProperty prop = null;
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
