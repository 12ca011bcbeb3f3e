/*
 * Same tap as TapElement, but with a click count of 2 and the label "Double click".
 */
package com.torlelin.image.deviceactions.analyzer.commands;

public class DoubleClick extends TapElement {

	@Override
	protected int getClickCount() {
		return 2;
	}

	@Override
	protected String getActionLabel() {
		return "Double click";
	}	
}
