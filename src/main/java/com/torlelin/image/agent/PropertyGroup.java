/*
 * Holds one scope's properties in insertion order and keeps the first value given for a key:
 * adding "speed"="1" then "speed"="2" leaves "1".
 */
package com.torlelin.image.agent;

import java.util.LinkedHashMap;
import java.util.Set;

class PropertyGroup {
	final PropertyBatch owner;
	private LinkedHashMap<String,String> properties;

	PropertyGroup(PropertyBatch owner) {
		this.owner = owner;
		properties = new LinkedHashMap<String,String>();
	}

	public void addProperty(String key, String value) {
		if(!properties.containsKey(key)) 
			properties.put(key,value);
	}

	public Set<String> getPropertyNames() {
		return properties.keySet();
	}

	public String getValue(String key) {
		return properties.get(key);
	}
}
