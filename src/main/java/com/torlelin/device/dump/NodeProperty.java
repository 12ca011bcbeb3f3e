package com.torlelin.device.dump;

import java.util.Objects;

/**
 * Immutable property. Equality uses only type and value, so the exact and partial flags are
 * ignored.
 */
public class NodeProperty {

	private	final	String type;
	private final	String value;
	private final	boolean	exact;
	private final	boolean	partial;

	NodeProperty(String type_, String value_,boolean isExact,boolean isPartial) {
		type = type_;
		this.value = value_;
		this.exact = isExact;
		this.partial	= isPartial;
	}


		/**
		 * hashCode uses type and value, matching equals; PropertyBuilder's cache also reuses
		 * instances.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof NodeProperty)) {
				return false;
			}
	
			NodeProperty p = (NodeProperty) obj;
	
			// A null type matches only another null type.
			if (type == null && p.getType() != null ) return	false;
	
			if (value == null && p.getValue() != null) return false;
	
			// both values null
			if (value == null) {
				return Objects.equals(type, p.getType()) && p.getValue() == null;
			}
	
			return	Objects.equals(type, p.getType()) && value.equals(p.getValue());
		}

		@Override
		public int hashCode() {
			return Objects.hash(type, value);
		}


		public boolean	isPartial()	{
			return	partial;
		}

		public String getType() {
			return type;
		}

	  	public	String	getValue()	{
	  		return	value;
	  	}

		public boolean isExact()	{
			return exact;
		}

		/** An exact property can be matched by the plain name=value native command. */
		public boolean isNativeCommandSupported() {
			return exact;
		}


		@Override
		public	String	toString()	{
			return	type+"="+value;
		}


}
