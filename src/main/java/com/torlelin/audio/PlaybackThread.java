/*
 * Copies a stream into a started SourceDataLine in BUFFER_SIZE chunks until end of stream or until
 * the owning player's stop flag is set. However the loop ends, it sets stop, drains and closes the
 * line, and notifies the player's listeners.
 */
package com.torlelin.audio;

import java.io.InputStream;

import javax.sound.sampled.SourceDataLine;

class PlaybackThread extends Thread
{

	final InputStream in;
	final SourceDataLine line;
	final String fileName;
	final AudioPlayer player;

	PlaybackThread(AudioPlayer player, String name, InputStream in, SourceDataLine line, String fileName)
	{
		super(name);
		this.player = player;
		this.in = in;
		this.line = line;
		this.fileName = fileName;
	}

	@Override
	public void run()
	{
		int read = 0;
		byte[] data = new byte[player.BUFFER_SIZE];

		try {
			while (read != -1) {
				// Checked only between chunks, so stopping takes effect after the current write.
				if (player.stop)
					return;

				read = in.read(data, 0, data.length);

				// send data to speaker
				if (read >= 0) {
					line.write(data, 0, read);
				}
			}

		} catch (Exception e) {
			AudioPlayer.log.warn("sample read/write error", e);
		} finally {
			player.stop = true;
			// drain blocks until the queued audio has played, so listeners are notified after the
			// sound ends.
			line.drain();
			line.close();

			player.notifyFinished(fileName);
		}
	}
}
