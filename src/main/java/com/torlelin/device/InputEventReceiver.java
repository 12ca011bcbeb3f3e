package com.torlelin.device;

import com.android.ddmlib.IShellOutputReceiver;

/**
 * Collects input event lines from shell output and stores them in an
 * internal buffer, each prefixed with the time elapsed since the first one.
 */
public class InputEventReceiver implements IShellOutputReceiver {

	StringBuffer output = new StringBuffer();
	boolean flushRequested = false;
	boolean cancelled = false;
	long startTime = -1; // time zero
	String filter = null; // Input device to filter events by
	boolean recording = false;
	boolean capturing = false; // Currently recording

	public InputEventReceiver(boolean isRecording) {
		recording = isRecording;
	}

	/**
	 * A chunk may hold several lines; the first /dev/input line fixes the filter device.
	 */
	public void addOutput(byte[] data, int offset, int length) {
		String line = new String(data, offset, length);

		for (String l : line.split("\n")) {
			if (l.startsWith("/dev/input/")) {
				if (filter == null) {
					filter = l.split(" ")[0];
				} else if (!l.startsWith(filter)) {
					// The first line from another input device clears the buffer and restarts time
					// zero, starting capture.
					if (!capturing) {
						output= new StringBuffer();
						startTime= System.currentTimeMillis();
						capturing= true;
					}
				} else if (capturing) {
					// Once capturing, lines from the filter device are skipped; only other devices
					// are recorded.
					continue;
				}
				if( startTime == -1 ){
					 startTime= System.currentTimeMillis();
				}
				// Each stored line is "<ms since start>::<line>", e.g. "120::/dev/input/event2:
				// ...".
				output.append( (System.currentTimeMillis()-startTime) + "::" + l + "\n");
			}
		}
	}

	public void flush() {
		flushRequested = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isFlushRequested() {
		return flushRequested;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	/**
	 * @return String buffer with the collected lines and their time offsets
	 */
	public String getBuffer() {
		return output.toString();
	}

}
