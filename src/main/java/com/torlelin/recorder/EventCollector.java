/*
 * Accumulates recorded events, fills in missing coordinates from the last known mouse position,
 * and hands the events back sorted. On each mouse click, the click's screen recorder is drained
 * and its records are appended ahead of the click itself. takeSortedScreens sorts a snapshot with
 * EventComparator and starts a fresh list, while screenCount keeps counting across takes.
 */
package com.torlelin.recorder;

import com.torlelin.logging.Log4jConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class EventCollector implements EventListener {
	private ArrayList<RecordedEvent> events = new ArrayList<RecordedEvent>();
	private int currentMouseX = -1;
	private int currentMouseY = -1;
	private int screenCount = 0;

	public RecordedEvent[] takeSortedScreens() {
		RecordedEvent[] allScreens = events.toArray(new RecordedEvent[] {});
		Arrays.sort(allScreens, new EventComparator(this));
		events = new ArrayList<RecordedEvent>();
		return allScreens;
	}

	public int getScreenCount() {
		return screenCount;
	}

	@Override
	public void handleEvent(RecordedEvent e) {
		if (e.type.equals(EventType.MouseClicked)) {
			RecordedEvent[] eventImageRecords = e.screenRecorder.drainRecords();
			screenCount += eventImageRecords.length;
			Log4jConfig.getLogger(getClass()).debug("#### ADD DATA #### Current screen count: " + screenCount + " Data: " + eventImageRecords.length);
			Collections.addAll(events, eventImageRecords);
		}
		// -1 marks an unknown coordinate. A known value updates the current position, and an
		// unknown one is replaced by it: after an event at x=120, a later event with x=-1 gets
		// x=120.
		if (e.x != -1) {
			currentMouseX = e.x;
		} else {
			e.x = currentMouseX;
		}
		if (e.y != -1) {
			currentMouseY = e.y;
		} else {
			e.y = currentMouseY;
		}
		events.add(e);
	}
}
