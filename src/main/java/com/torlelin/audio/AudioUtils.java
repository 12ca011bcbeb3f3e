/*
 * Static helpers over the javax.sound.sampled mixer API. findMixer and getMixers choose mixers by
 * name prefix or by line support, and getMixerNames lists the mixers that can capture or play the
 * default format. getDefaultFormat is the 44.1 kHz 8-bit mono baseline. getBestFormat widens that
 * baseline to the largest little-endian capture format a mixer offers while keeping the default
 * rates. printSupportedLines writes the default mixer's capture formats to standard output, and
 * the last two methods test and describe WAV file names.
 */
package com.torlelin.audio;

import java.util.ArrayList;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.apache.log4j.Logger;

public class AudioUtils{
	
	private static Logger log = Logger.getLogger(AudioUtils.class);
	
	/**
	 * Returns the first mixer, in AudioSystem.getMixerInfo order, whose name starts with the
	 * argument, or null if none does.
	 */
	public static Mixer findMixer(String name) {
		Mixer.Info[] info = AudioSystem.getMixerInfo();
		for (Mixer.Info info1 : info) {
			if (info1.getName().startsWith(name)) {
				return AudioSystem.getMixer(info1);
			}

		}
		return null;
	}

	/**
	 * Keeps getMixerInfo order; the array is empty when no mixer supports the line.
	 */
	public static Mixer[] getMixers(DataLine.Info info) {
		ArrayList<Mixer> mixers = new ArrayList<Mixer>();
		for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
			Mixer mixer = AudioSystem.getMixer(mixerInfo);
			if (mixer.isLineSupported(info)) {
				mixers.add(mixer);
			}
		}
		return mixers.toArray(new Mixer[0]);
	}
	
	/**
	 * true asks for capture lines (TargetDataLine) and false for playback lines (SourceDataLine),
	 * both checked against the default format.
	 */
	public static String[] getMixerNames(boolean support_record){
		DataLine.Info info = null;
		if (support_record) {
			info = new DataLine.Info(TargetDataLine.class, getDefaultFormat());
		}else{
			info = new DataLine.Info(SourceDataLine.class, getDefaultFormat());
		}
		
		Mixer[] mixers = getMixers(info);
		ArrayList<String> names = new ArrayList<String>();
		for(Mixer m : mixers){
			names.add(m.getMixerInfo().getName());
        }
		
        return names.toArray(new String[0]);
	}

	public static AudioFormat getDefaultFormat(){
		// 44100 Hz, 8-bit, one channel, signed, little-endian; each frame is 1 byte.
		return new AudioFormat(44100.0F, 8, 1, true, false);
	}
	
	 public static AudioFormat getBestFormat(Mixer mixer)
	 {
		  AudioFormat format = getDefaultFormat();
	      try {
			 mixer.open();
			 for (Line.Info info : mixer.getTargetLineInfo())
		      {
		        if (TargetDataLine.class.isAssignableFrom(info.getLineClass())) {
		           for (AudioFormat format1 : ((DataLine.Info)info).getFormats()) {
		 	            // A candidate replaces the current best when it is little-endian and at
		 	            // least as wide in channels, sample size and frame size, so a later equal
		 	            // format also wins. Example: starting from 8-bit mono with 1-byte frames,
		 	            // 16-bit stereo with 4-byte frames replaces it, and a later 16-bit mono
		 	            // format does not (1 < 2 channels). Values of NOT_SPECIFIED (-1) fail
		 	            // these tests.
		 	            if (!format1.isBigEndian() && format.getChannels() <= format1.getChannels() && format.getSampleSizeInBits() <= format1.getSampleSizeInBits() && format.getFrameSize() <= format1.getFrameSize())
                     {
		 	              format = format1;
                     }
		           }
		        }
		      }
			 mixer.close();
	      }
	      catch (LineUnavailableException lue) {
	    	  log.warn("Line Unavailable",lue);
	      }
	      catch (Throwable e) {
	    		// After an unexpected failure, the best format found so far is still returned,
	    		// with default rates and little-endian order.
	    		format = new AudioFormat(format.getEncoding(),getDefaultFormat().getSampleRate(),format.getSampleSizeInBits(),format.getChannels(),format.getFrameSize(),getDefaultFormat().getFrameRate(),false);
	    		log.info(format.toString());
	    		return format;
	      }
		  // sample and frame rates are always overridden with the default ones
		  format = new AudioFormat(format.getEncoding(),getDefaultFormat().getSampleRate(),format.getSampleSizeInBits(),format.getChannels(),format.getFrameSize(),getDefaultFormat().getFrameRate(),false);
		  log.info(format.toString());
	      // A chosen candidate that listed NOT_SPECIFIED rates therefore still comes back with a
	      // concrete 44.1 kHz rate.
	      return format;
	  }

	public static void printSupportedLines() {
		try {
	        // A null info selects the default mixer; only its capture (TargetDataLine) lines are
	        // examined in detail.
	        Mixer mixer = AudioSystem.getMixer(null);
	        mixer.open();
			
			System.out.printf(
					"Supported SourceDataLines of default mixer (%s):\n\n",
					mixer.getMixerInfo().getName());
			
	        for (Line.Info info : mixer.getTargetLineInfo()) {
	        	if (TargetDataLine.class.isAssignableFrom(info.getLineClass())) {
		            DataLine.Info dataLine = (DataLine.Info)info;
		            System.out.println(dataLine);
		            System.out.printf("  max buffer size: \t%d\n", dataLine
							.getMaxBufferSize());
					System.out.printf("  min buffer size: \t%d\n", dataLine
							.getMinBufferSize());
					AudioFormat[] formats = dataLine.getFormats();
					System.out.println("  Supported Audio formats: ");
					for (AudioFormat format : formats) {
						System.out.println("    " + format);
		
						System.out.printf("      encoding:           %s\n",
								format.getEncoding());
						System.out.printf("      channels:           %d\n",
								format.getChannels());
						// When the rate is NOT_SPECIFIED the format string is empty, so nothing
						// prints and the extra argument is ignored.
						System.out.printf(
								format.getFrameRate() == AudioSystem.NOT_SPECIFIED ? ""
										: "      frame rate [1/s]:   %s\n",
								format.getFrameRate());
						System.out.printf("      frame size [bytes]: %d\n",
								format.getFrameSize());
						System.out.printf(
								format.getSampleRate() == AudioSystem.NOT_SPECIFIED ? ""
										: "      sample rate [1/s]:  %s\n",
								format.getSampleRate());
						System.out.printf("      sample size [bit]:  %d\n",
								format.getSampleSizeInBits());
						System.out.printf("      big endian:         %b\n",
								format.isBigEndian());
		
						Map<String, Object> properties = format.properties();
						if (!properties.isEmpty()) {
							System.out.println("      Properties: ");
							for (Map.Entry<String, Object> entry : properties
									.entrySet()) {
								System.out.printf("      %s: \t%s\n", entry.getKey(), entry.getValue());
							}
						}
					}
		            System.out.println();
            
        	}
        	else {
        		// Lines that are not capture data lines, such as ports, print only their
        		// description.
        		System.out.println(info.toString());
        	}
            System.out.println();
        }
        mixer.close();		
	} catch (LineUnavailableException lue) {
		log.warn("Line Unavailable",lue);
	}
	}

	public static boolean isWavFile(String fileName)
	{
		fileName = fileName.toLowerCase();
		// Case-insensitive suffix test with no dot, so both "Take.WAV" and "mywav" pass.
		return fileName.endsWith("wav");
	}

	public static String getWavFileDescription()
	{
		return "Audio Files (*.wav)";
	}

}
