/*
 * Enumerates eleven operation kinds, from sending text to setting a picker.
 */
package com.torlelin.image;

public enum OperationType {
	SEND_TEXT, SET_PROPERTY, GET_PROPERTY, SWIPE_TEXT, TABLE_GET_ROWS, TABLE_SCROLL_TO_ROW, MAKE_VISIBLE, WEB_SELECT, WEB_CLICK, FORCE_MAKE_VISIBLE, SET_PICKER
}
