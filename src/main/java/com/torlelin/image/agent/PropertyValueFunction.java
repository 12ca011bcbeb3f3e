package com.torlelin.image.agent;

import com.google.common.base.Function;

import org.apache.commons.lang3.text.translate.UnicodeEscaper;

import com.torlelin.device.dump.UiNode;

/*
* Returns a property value with all code points above 0xD800 escaped, or "NULL" if the property is missing
*/
class PropertyValueFunction implements Function<UiNode, String> {
	final String propertyName;
	final Controller controller;
	PropertyValueFunction(Controller txer, String propertyName){
		this.controller = txer;
		this.propertyName = propertyName;
	}
	
	public String extractProperty(UiNode ui) {
		final String value = ui.getPropertyValue(propertyName);
		return (value == null ? "NULL" : UnicodeEscaper.above(0xD800).translate(value));
	}

	@Override
	public String apply(UiNode ui) {
		return extractProperty(ui);
	}
}
