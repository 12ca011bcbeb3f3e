/*
 * Keeps the last device orientation and pushes each new value to its registered listeners; -1
 * means unknown and is ignored.
 */
package com.torlelin.device.android;

import com.torlelin.device.ValueChangeListener;

import java.util.concurrent.ConcurrentLinkedQueue;

public class OrientationNotifier {
	
	private ConcurrentLinkedQueue<ValueChangeListener> listeners = new ConcurrentLinkedQueue<>();
	private int orientation = -1;
	
	public void addListener(ValueChangeListener listener) {
		// Skips a listener that is already registered, so each listener is told only once per
		// change.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void setOrientation(int orientation) {
		if (orientation == -1) {
			return;
		}
		
		this.orientation = orientation;
		// Listeners run on the caller's thread, even when the value matches the previous one.
		notifyListeners();
	}
	
	private void notifyListeners() {
		int orientation = this.orientation;
		if (orientation == -1) {
			return;
		}
		for (ValueChangeListener listener : listeners) {
			listener.onValueChanged(orientation);
		}
	}
}
