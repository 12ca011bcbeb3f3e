/*
 * Plays audio through the first output mixer whose name starts with a given prefix. playFile takes
 * the decoded stream and its format from a file, while play treats raw bytes as DEFAULT_FORMAT.
 * Both go through startPlayback, which finds the mixer, opens and starts a SourceDataLine, clears
 * the stop flag and hands the stream and line to a PlaybackThread. That thread reads the
 * package-visible stop flag and BUFFER_SIZE, then calls notifyFinished, which passes the name to
 * each listener.
 */
package com.torlelin.audio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class AudioPlayer
{

	private String mixerName = null;

	boolean stop = true;
	private Thread playerThread = null;

	public AudioPlayer(String mixerName)
	{
		this.mixerName = mixerName;
	}

	@SneakyThrows
	public void playFile(File file)
	{
		// FileNotFoundException is checked, and @SneakyThrows lets it escape without a throws
		// clause.
		if (!file.exists()) {
			throw new FileNotFoundException("File "+file.getAbsolutePath()+" is not found");
		}

		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		startPlayback(in, in.getFormat(), file.getName());
	}

	public void play(InputStream in) throws LineUnavailableException
	{
		startPlayback(in, DEFAULT_FORMAT, "Live Stream");
	}

	/**
	 * 48000 Hz, 16-bit, one channel, so each frame is 2 bytes; signed PCM, little-endian.
	 */
	private static final AudioFormat DEFAULT_FORMAT = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 48000, 16, 1, 2, 48000, false);

	@SneakyThrows
	private void startPlayback(InputStream in, AudioFormat format, String fileName) throws LineUnavailableException
	{
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
		Mixer[] mixers = AudioUtils.getMixers(info);
		Mixer mixer = null;

		StringBuffer mixersNames = new StringBuffer();
		for (Mixer currentMixer : mixers) {
			String currentMixerName = currentMixer.getMixerInfo().getName();

			// The first prefix match in AudioUtils.getMixers order wins; only the names checked
			// before it are collected for the error message.
			if (currentMixerName.startsWith(mixerName)) {
				mixer = currentMixer;
				break;
			}

			mixersNames.append(currentMixerName);
			mixersNames.append("\n");
		}

		if (mixer == null) {
			// A plain checked Exception, rethrown unchecked through @SneakyThrows.
			throw new Exception("Mixer " + mixerName + " was not found. Available: " + mixersNames.toString());
		}

		SourceDataLine line = (SourceDataLine) mixer.getLine(info);

		line.open(format);
		line.start();
		// Cleared before the thread starts, so isPlaying already reports true when this method
		// returns.
		stop = false;

		playerThread = new PlaybackThread(this, "Play " + fileName, in, line, fileName);
		playerThread.start();
	}

	/**
	 * PlaybackThread sizes its buffer from this; with DEFAULT_FORMAT 65536 bytes is 32768 frames,
	 * about 0.68 s of audio.
	 */
	int BUFFER_SIZE = 65536;

	public void setStop()
	{
		// Only sets the flag; PlaybackThread sees it before its next read, so the chunk it is
		// writing still finishes.
		stop = true;
	}

	public boolean isPlaying()
	{
		return !stop;
	}

	/**
	 * Copy-on-write, so listeners can be added or removed while notifyFinished iterates on the
	 * playback thread.
	 */
	private final List<PlaybackListener> listeners = new CopyOnWriteArrayList<PlaybackListener>();

	public final void addListener(final PlaybackListener listener)
	{
		listeners.add(listener);
	}

	public final void removeListener(final PlaybackListener listener)
	{
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	final void notifyFinished(String name)
	{
		for (PlaybackListener l : listeners) {
			l.onPlaybackFinished(name);
		}
	}

	static Logger log = Logger.getLogger(AudioPlayer.class);

}
