/*
 * Holds process-wide import listeners in a static set and forwards each event to them.
 */
package com.torlelin.imagestudio.app;

import java.util.HashSet;
import java.util.Set;

public class ListenerRegistry {
	
	/**
	 * A HashSet ignores duplicate registrations and gives no order of notification.
	 */
	private static Set<ImportListener> listeners = new HashSet<ImportListener>();
	
	public static void addListener(ImportListener listener) {
		listeners.add(listener);
	}
	
	public static void removeListener(ImportListener listener) {
		listeners.remove(listener);
	}

	public static void notifyListeners(String path, String absolutePath,
			EventData tag, int eventType) {
		// Listeners are called one after another on the caller's thread.
		for (ImportListener listener : listeners) {
			listener.onEvent(path, absolutePath, tag, eventType);
		}
	}

}
