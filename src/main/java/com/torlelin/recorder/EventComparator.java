package com.torlelin.recorder;

import java.util.Comparator;

/**
 * Orders recorded events by the time they happened.
 */
class EventComparator implements Comparator<RecordedEvent> {
	EventComparator(EventCollector owner) {
	}

	@Override
	public int compare(RecordedEvent a, RecordedEvent b) {
		return Long.compare(a.time, b.time);
	}
}
