/*
 * Keyboard pages that KeyboardSender tells apart; ENGLISH_CAP is the shifted letter page and ERROR
 * means no known key was found.
 */
package com.torlelin.image.agent.appiphone;

public enum KeyboardLayout {
	UNKNOWN, LOCAL_LANG, ENGLISH, ENGLISH_CAP, NUMBERS, SYMBOLS, ERROR;
}
