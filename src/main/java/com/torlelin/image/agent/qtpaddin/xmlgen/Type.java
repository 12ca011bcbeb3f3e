package com.torlelin.image.agent.qtpaddin.xmlgen;

/**
 * Types of the test object model as the test tool's environment description names them.
 */
public class Type {

	public enum VariantType {
		String, Integer, Decimal, Boolean, Function, Variant, Void;

		/**
		 * The type with the given name, ignoring case; null for an unknown name.
		 */
		public static VariantType getValueOf(java.lang.String name) {
			for (VariantType t : values()) {
				if (t.name().equalsIgnoreCase(name)) {
					return t;
				}
			}
			return null;
		}
	}
}
