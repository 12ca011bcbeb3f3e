// Stand-in for the LAME Java binding's encoder (not served): hands the work on to the served
// pure-Java MP3 encoder jump3r (de.sciss:jump3r).
package net.sourceforge.lame.lowlevel;

import javax.sound.sampled.AudioFormat;

import net.sourceforge.lame.mp3.MPEGMode;

public class LameEncoder {
   private final de.sciss.jump3r.lowlevel.LameEncoder encoder;

   /** PCM of the given format to MP3 at the given bit rate (kbit/s), channel mode and quality. */
   public LameEncoder( AudioFormat sourceFormat, int bitRate, MPEGMode mode, int quality, boolean vbr ) {
      // STEREO is the only mode MPEGMode holds
      encoder = new de.sciss.jump3r.lowlevel.LameEncoder( sourceFormat, bitRate, de.sciss.jump3r.lowlevel.LameEncoder.CHANNEL_MODE_STEREO,
            quality, vbr );
   }

   public int getPCMBufferSize() {
      return encoder.getPCMBufferSize();
   }

   /** Encodes PCM bytes into mp3Buffer and returns the number of MP3 bytes written. */
   public int encodeBuffer( byte[] pcm, int offset, int length, byte[] mp3Buffer ) {
      return encoder.encodeBuffer( pcm, offset, length, mp3Buffer );
   }

   public void close() {
      encoder.close();
   }
}
