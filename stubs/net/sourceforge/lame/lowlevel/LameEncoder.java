// Stand-in for the LAME Java binding's encoder (not served): hands the work on to the served
// pure-Java MP3 encoder jump3r (de.sciss:jump3r).
package net.sourceforge.lame.lowlevel;

import javax.sound.sampled.AudioFormat;

import net.sourceforge.lame.mp3.MPEGMode;

public class LameEncoder {
   private final de.sciss.jump3r.lowlevel.LameEncoder encoder;

   /** PCM of the given format to MP3 at the given bit rate (kbit/s), channel mode and quality. */
   public LameEncoder( AudioFormat sourceFormat, int bitRate, MPEGMode mode, int quality, boolean vbr ) {
      encoder = new de.sciss.jump3r.lowlevel.LameEncoder( sourceFormat, bitRate, channelMode( mode ), quality, vbr );
   }

   private static int channelMode( MPEGMode mode ) {
      switch ( mode ) {
         case JOINT_STEREO:
            return de.sciss.jump3r.lowlevel.LameEncoder.CHANNEL_MODE_JOINT_STEREO;
         case DUAL_CHANNEL:
            return de.sciss.jump3r.lowlevel.LameEncoder.CHANNEL_MODE_DUAL_CHANNEL;
         case MONO:
            return de.sciss.jump3r.lowlevel.LameEncoder.CHANNEL_MODE_MONO;
         default:
            return de.sciss.jump3r.lowlevel.LameEncoder.CHANNEL_MODE_STEREO;
      }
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
