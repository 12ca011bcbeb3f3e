package com.torlelin.recorder;

import java.util.Comparator;

/**
 * Orders recorded events by the time they happened.
 */
class EventComparator implements Comparator<RecordedEvent> {
	final EventCollector owner;

	EventComparator(EventCollector owner) {
		this.owner = owner;
	}

	@Override
	public int compare(RecordedEvent a, RecordedEvent b) {
		return Long.compare(a.time, b.time);
	}
}
