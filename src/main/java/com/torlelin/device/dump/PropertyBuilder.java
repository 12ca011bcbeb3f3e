/*
 * Fluent builder for NodeProperty values. The setters intern strings and return the builder. build
 * returns a cached instance when one with the same type, value, exact and partial settings is
 * still held; otherwise it creates and caches a new one.
 */
package com.torlelin.device.dump;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.collections.map.ReferenceMap;

/**
 * Builds {@link NodeProperty} instances, reusing cached ones with the same settings.
 */
public class PropertyBuilder {
	/**
	 * The default ReferenceMap holds its keys hard and its values soft, so cached properties can
	 * be dropped under memory pressure and rebuilt later.
	 */
	private static final MultiKeyMap CACHE = MultiKeyMap.decorate(new ReferenceMap());
	
	private String type;
	private String value;
	private boolean exact;
	private boolean partial;


	/**
	 * With no setters called, build looks up a property whose type and value are null and whose
	 * exact and partial flags are both true.
	 */
	public PropertyBuilder() {
		type = null;
		value = null;
		exact = true;
		partial = true;
	}


	public PropertyBuilder setType(String aType) {
		if (aType != null) {
			aType = aType.intern();
		}
		type = aType;
		return this;
	}


	public PropertyBuilder setValue(String aValue) {
		if (aValue != null) {
			aValue = aValue.intern();
		}
		value = aValue;
		return this;
	}


	public PropertyBuilder setExact(boolean aExact) {
		exact = aExact;
		return this;
	}


	public PropertyBuilder setPartial(boolean aPartial) {
		partial = aPartial;
		return this;
	}


	public NodeProperty build() {
		NodeProperty property;
		// The lock on the shared static cache makes the lookup and the insert one step, so two
		// threads building the same combination get the same instance.
		synchronized (CACHE) {
			property = (NodeProperty) CACHE.get(type, value, exact, partial);
			if (property == null) {
				property = new NodeProperty(type, value, exact, partial);
				CACHE.put(type, value, exact, partial, property);
			}
		}
		return property;
	}

}
