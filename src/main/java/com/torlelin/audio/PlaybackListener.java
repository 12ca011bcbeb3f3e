/*
 * Callback that receives the name a player gave a finished stream, such as the file name.
 */
package com.torlelin.audio;

public interface PlaybackListener
{
	void onPlaybackFinished(String name);
}
