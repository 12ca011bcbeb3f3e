/*
 * Captures audio from the first input mixer whose name starts with a given prefix. open finds that
 * mixer, opens a TargetDataLine in the format picked by AudioUtils.getBestFormat and builds a LAME
 * MP3 encoder for the same format. record and encodeTo read the shared line and encoder fields, so
 * open must run first. startRecording opens the line and hands the rest to a RecordingThread that
 * writes a file, while record encodes MP3 into a stream on the caller's thread. setStop closes the
 * line, which ends the read loop.
 */
package com.torlelin.audio;

import java.io.File;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import lombok.SneakyThrows;

import net.sourceforge.lame.lowlevel.LameEncoder;
import net.sourceforge.lame.mp3.MPEGMode;

import org.apache.log4j.Logger;

public class AudioRecorder
{

	private String mixerName = null;

	boolean stop = true;
	private Thread recordThread = null;

	TargetDataLine line = null;
	private LameEncoder encoder = null;

	public AudioRecorder(String mixerName)
	{
		this.mixerName = mixerName;
	}

	@SneakyThrows
	public void open(){

		DataLine.Info info;
				// The default 44.1 kHz 8-bit mono format is used only to filter mixers; the line
				// itself opens in getBestFormat's result.
				info = new DataLine.Info(TargetDataLine.class, AudioUtils.getDefaultFormat());

				Mixer[] mixers = AudioUtils.getMixers(info);
				Mixer mixer = null;
	
				StringBuffer mixersNames = new StringBuffer();
				for (Mixer currentMixer : mixers) {
					String currentMixerName = currentMixer.getMixerInfo().getName();
	
					if (currentMixerName.startsWith(mixerName)) {
						mixer = currentMixer;
						break;
					}
	
					mixersNames.append(currentMixerName);
					mixersNames.append("\n");
				}
	
				if (mixer == null) {
					throw new Exception("Mixer " + mixerName + " was not found. Available: " + mixersNames.toString());
				}
	
				line = (TargetDataLine) mixer.getLine(info);
				AudioFormat format = AudioUtils.getBestFormat(mixer);
	
				// Built from the same format the line opens with, so the PCM bytes encodeTo passes
				// in have the layout the encoder was configured for.
				encoder = new LameEncoder(format, 256, MPEGMode.STEREO, 1, false);
	
				line.open(format);
				line.start();

	}
	public void startRecording(File file)
	{
		open();
		recordThread = new RecordingThread(this, "Record " + file.getName(), file);
		recordThread.start();
	}

	public void record(OutputStream os)
	{
		stop = false;
		try {
			// Blocks until reading stops, normally when setStop closes the line; encodeTo closes
			// os either way.
			encodeTo(new AudioInputStream(line), os);
		} catch (Throwable e) {
			log.error("Audio record was interrupted ", e);
			line.stop();
			line.close();	
		}finally{
			// stop ends up true whether encoding finished or failed.
			stop = true;
		}
	}

	public void setStop()
	{
		stop = true;
		// Closing the line lets the blocking read in encodeTo return no data, so its loop can end.
		line.stop();
		line.close();
	}

	@SneakyThrows
	final void encodeTo(AudioInputStream in, OutputStream out)
	{
		// Both buffers take the encoder's PCM buffer size. The loop ends on the first read that
		// returns 0 or -1.
		byte[] input = new byte[encoder.getPCMBufferSize()];
		byte[] tmp = new byte[encoder.getPCMBufferSize()];

		int readBytes, outBytes;

		try {
			while ((readBytes = in.read(input)) > 0) {
				outBytes = encoder.encodeBuffer(input, 0, readBytes, tmp);
				out.write(tmp, 0, outBytes);
			}
		} finally {
			// The encoder is closed after every recording, and a later open() builds a new one.
			encoder.close();
			out.close();
		}
	}

	public boolean isRecording()
	{
		// A recording counts as active while the flag is clear or the thread is still alive. This
		// covers the gap before RecordingThread clears stop and the time after it sets stop in its
		// finally block.
		if (stop == false) {
			return true;
		} else {
			if ((recordThread != null) && (recordThread.isAlive())) {
				return true;
			}
		}

		return false;
	}

	static Logger log = Logger.getLogger(AudioRecorder.class);

}
