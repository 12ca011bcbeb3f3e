/*
 * Records touch events with millisecond offsets from the first event into one shared list. It
 * replays them with the same timing through an iPhone input driver, taking events from memory or
 * from a file. Events are saved one per line with toString and read back through
 * KeyboardEvent.parse, and lines it returns null for are skipped.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.image.agent.iphone.IphoneInputDriver;
import com.torlelin.utils.ThreadUtils;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class TouchRecorder {

	private static TouchRecorder instance = new TouchRecorder();
	
	public static TouchRecorder getInstance() {
		return instance;
	}
	
	private ArrayList<KeyboardEvent> events = new ArrayList<KeyboardEvent>();
	/**
	 * Stays -1 until an event is recorded into an empty list.
	 */
	private long startTime = -1;

	private TouchRecorder() {
		
	}
	
	public void startRecording() {
		events = new ArrayList<KeyboardEvent>();
	}
	
	public void recordEvent(TouchEvent touchEvent, Point location) {
		KeyboardEvent ke = new KeyboardEvent();
        ke.position = location;
		ke.type = touchEvent;
		// The time base resets whenever the list is empty. For example, events at wall times 1000
		// and 1250 ms get timestamps 0 and 250.
		if (events.size() == 0) {
			startTime = System.currentTimeMillis();
			ke.timestamp = 0;
		}
		else
			ke.timestamp = System.currentTimeMillis() - startTime;
		events.add(ke);
		// Only the newest 10000 events are kept, and their offsets still count from the dropped
		// first event.
		if (events.size() > 10000)
			events.remove(0);
	}
	
	public void replayEvents(File fileOfEvents, IphoneInputDriver iosImage) throws IOException {
		ArrayList<KeyboardEvent> eventsLocal = fileOfEvents!=null?loadFromFile(fileOfEvents):events;
		long startTime = System.currentTimeMillis();
		for (KeyboardEvent ke : eventsLocal) {
			// The wait is the event's offset minus the time replay has already taken. At timestamp
			// 250 with 100 ms gone, it sleeps 150. If replay is running late, the event fires at
			// once.
			long timeToWait = ke.timestamp - (System.currentTimeMillis() - startTime);
			if (timeToWait > 0)
				ThreadUtils.sleep(timeToWait);
			System.out.println(ke.toString());
			switch (ke.type) {
			case TOUCH_DOWN: iosImage.touchDown(ke.position.x, ke.position.y); break;
			case TOUCH_UP: iosImage.touchUp(ke.position.x, ke.position.y); break;
			case TOUCH_MOVE: iosImage.touchMove(ke.position.x, ke.position.y); break;
			}
		}
		
	}
	
	public void saveToFile(File file) throws IOException {
		try (FileWriter fw = new FileWriter(file)) {
			for (KeyboardEvent e : events) {
				fw.write(e.toString());
				fw.write("\n");
			}
		}
	}
	
	private static ArrayList<KeyboardEvent> loadFromFile(File file) throws IOException {
		ArrayList<KeyboardEvent> r = new ArrayList<>();
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null) {
				KeyboardEvent e = KeyboardEvent.parse(line); 
				if (e != null) {
					r.add(e);
				}
			}
		}
		return r;
	}

}
