/*
 * TapElement with a press duration of 700 instead of 100, labelled "Long click".
 */
package com.torlelin.image.deviceactions.analyzer.commands;

public class LongClick extends TapElement {

	@Override
	protected int getPressDuration() {
		return 700;
	}

	@Override
	protected String getActionLabel() {
		return "Long click";
	}	
}
