/*
 * A process-wide singleton that keeps at most one player and one recorder per mixer name in plain,
 * unsynchronized HashMaps. The status queries remove entries that are no longer active, so a later
 * call gets a new instance. startPlayback stops and replaces any existing player, while
 * getRecorder reuses a registered recorder.
 */
package com.torlelin.audio;

import java.util.HashMap;

public class AudioRegistry {

	private static AudioRegistry instance = new AudioRegistry();

	public static AudioRegistry getInstance() {
		return instance;
	}

	private HashMap<String, AudioPlayer> players = new HashMap<String, AudioPlayer>();
	private HashMap<String, AudioRecorder> recorders = new HashMap<String, AudioRecorder>();

	private AudioRegistry() {
	}

	public boolean isPlaying(String mixer) {
		if (!players.containsKey(mixer))
			return false;

		// Cleanup is lazy: a finished player is removed only when someone asks about it.
		if (!players.get(mixer).isPlaying()) {
			players.remove(mixer);
			return false;
		} else {
			return true;
		}
	}

	public boolean isRecording(String mixer) {
		if (!recorders.containsKey(mixer))
			return false;

		if (!recorders.get(mixer).isRecording()) {
			recorders.remove(mixer);
			return false;
		} else {
			return true;
		}
	}

	public AudioPlayer startPlayback(String mixer) {
		if (players.containsKey(mixer))
			players.remove(mixer).setStop();
		
		AudioPlayer player = new AudioPlayer(mixer);
		players.put(mixer, player);
		return player;
	}

	public AudioRecorder getRecorder(String mixer) {
		if (!recorders.containsKey(mixer)) {
			recorders.put(mixer, new AudioRecorder(mixer));
		}
		return recorders.get(mixer);
	}

	public AudioRecorder stopRecording(String mixer) {
		final AudioRecorder recorder = recorders.get(mixer);
		if (recorder != null) {
			recorder.setStop();

			try {
				// Waits 500 ms after the line is closed before returning; an interrupt cuts the
				// wait short and is swallowed.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		// Removed even when no recorder was registered, in which case null is returned.
		recorders.remove(mixer);
		return recorder;
	}

	public void stopPlayback(String mixer) {
		if (players.containsKey(mixer))
			players.remove(mixer).setStop();
	}

}
