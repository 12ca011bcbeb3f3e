package com.torlelin.recorder;

/**
 * Receives the events a recorder publishes.
 */
public interface EventListener
{
	void handleEvent(RecordedEvent e);

	default void onEvent(RecordedEvent e) {
		handleEvent(e);
	}
}
