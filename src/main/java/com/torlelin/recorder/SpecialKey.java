/*
 * Special keys, each carrying the braced token that getSpecialEvent returns; for example, MENUE
 * yields {F2}.
 */
package com.torlelin.recorder;

public enum SpecialKey {
	ESC("{ESC}"),
	POWER("{Power}"),
	BKSP("{BKSP}"),
	PORTRAIT("{Portrait}"),
	LANDSCAPE("{Landscape}"),
	ORIENTATION("{changeorientation}"),
	HOME("{HOME}"),
	CLOSEKEYBOARD("{CloseKeyboard}"),
	MENUE("{F2}"),
	ENTER("{ENTER}"),
	WEB_BACK("{WEBBACK}"),
	RECENT_APPS("{RECENTAPPS}"),
	;
	

	private String specialEvent = null;

	private SpecialKey(String specialEvent) {
		this.specialEvent = specialEvent;
	}

	public String getSpecialEvent() {
		return specialEvent;
	}
}
