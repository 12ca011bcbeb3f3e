/*
 * Callback for import, export and backup events, selected by the eventType codes.
 */
package com.torlelin.imagestudio.app;

public interface ImportListener {

	public static final int IMPORT = 0;
	public static final int EXPORT = 1;
	public static final int BACKUP = 2;

	void onEvent(String name, String path, EventData tag, int eventType);
}
