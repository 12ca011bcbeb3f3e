/*
 * Declares how callers list playback and recording device names and get a player or recorder for
 * one of them.
 */
package com.torlelin.audio;

public interface AudioController{
	public String[] getPlayerNames();
	public String[] getRecorderNames();
	public AudioPlayer getPlayer(String mixer);
	public AudioRecorder getRecorder(String mixer);
}
