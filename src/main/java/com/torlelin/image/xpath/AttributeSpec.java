/*
 * Names one attribute to copy and whether its value is copied too, or only its name.
 */
package com.torlelin.image.xpath;

public class AttributeSpec {
	public final String _name;
	public final boolean keepValue;

	public AttributeSpec(String name, boolean keepValue) {
		_name = name;
		this.keepValue = keepValue;
	}
}
