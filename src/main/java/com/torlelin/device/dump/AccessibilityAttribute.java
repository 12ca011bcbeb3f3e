/*
 * Enum of accessibility attribute keys; toString and findByName both use the constant's own name,
 * and valueOf throws IllegalArgumentException for unknown names.
 */
package com.torlelin.device.dump;

public enum AccessibilityAttribute {
	XC_kAXXCAttributeLabel(),
	XC_kAXXCAttributeFrame(),
	XC_kAXXCAttributeValue(),
	XC_kAXXCAttributeIdentifier();
	
	private final String mName;
	
	
	private AccessibilityAttribute() {
		mName = name();
	}


	@Override
	public String toString() {
		return mName;
	}
	
	
	static AccessibilityAttribute findByName(String aName) {
		return AccessibilityAttribute.valueOf(aName);
	}

}
