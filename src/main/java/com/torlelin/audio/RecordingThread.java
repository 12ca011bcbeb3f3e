/*
 * Writes the recorder's open capture line to a file and chooses the container from the file
 * extension. ".mp3" goes through the recorder's LAME encoder, ".flac" through the FLAC writer, and
 * any other name becomes WAV. It relies on open having set the line and encoder, and it clears and
 * then resets the recorder's stop flag around the write.
 */
package com.torlelin.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.sourceforge.javaflacencoder.FLACFileWriter;

class RecordingThread extends Thread
{

	final File file;
	final AudioRecorder recorder;

	RecordingThread(AudioRecorder recorder, String name, File file)
	{
		super(name);
		this.recorder = recorder;
		this.file = file;
	}

	@Override
	public void run()
	{
		recorder.stop = false;
		OutputStream out = null;
		try {
			// The extension test is case-insensitive, so "Take.MP3" also takes the MP3 path.
			if (file.getName().toLowerCase().endsWith(".mp3")) {
				out = new FileOutputStream(file);
				recorder.encodeTo(new AudioInputStream(recorder.line), out);
			} else {
				// AudioSystem.write blocks until the line's stream ends, normally after setStop
				// closes it.
				AudioSystem.write(new AudioInputStream(recorder.line), file.getName().toLowerCase().endsWith(".flac") ? FLACFileWriter.FLAC : AudioFileFormat.Type.WAVE, file);
			}
		} catch (Throwable e) {
			AudioRecorder.log.error("Audio record was interrupted ", e);
			recorder.line.stop();
			recorder.line.close();
		}finally{
			recorder.stop = true;
			// out is set only on the MP3 path; encodeTo already closes it, and this close covers a
			// failure before that point.
			if(out != null){
				try {
					out.close();
				} catch (Exception e) {
					AudioRecorder.log.error("Audio record output stream error", e);
				}
			}
		}
	}
}
