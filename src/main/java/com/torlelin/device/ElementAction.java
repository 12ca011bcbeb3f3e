/*
 * Element actions, each tied to a command string. Matching compares a given string with that
 * command string, not with the constant name.
 */
package com.torlelin.device;

public enum ElementAction {
	CLICK_EVENT("clickEvent"), SELECT("select"), CLICK("click"), SEND_TEXT("sendText"), APPEND_TEXT("appendText"), SET_VALUE(
			"setValue"), SET_PROPERTY("setProperty"), GET_PROPERTY("getProperty"), MARK("mark"), DRAG("drag"), GET_POSITION(
					"getPosition"), GET_POSITIONS("getPositions"), COUNT_ELEMENTS("countElements"), COUNT_ELEMENTS_IN(
							"countElementsIn"), DUMP("dump"), DUMP_HTML("dumpHtml"), GET_ELEMENTS_LIST(
									"getElementsList"), ELEMENTS_FROM_POS("elemenetFromPosition"), Get_DOC_PARAMS(
											"getdocumentParameters");

	private final String name;

	ElementAction(String name) {
		this.name = name;
	}

	/**
	 * Example: "sendtext" matches SEND_TEXT because its string is "sendText", but "SEND_TEXT" does
	 * not match. A null argument throws NullPointerException.
	 */
	public boolean equalsIgnoreCase(String otherName) {
		return this.name.toLowerCase().equalsIgnoreCase(otherName.toLowerCase());
	}

}
