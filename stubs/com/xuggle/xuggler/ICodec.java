/*
 * Stand-in for the Xuggler codec ids (com.xuggle.xuggler.ICodec), which no registry serves.
 * Only the id the recorder names; the video is written by jcodec (see mediatool.ToolFactory).
 */
package com.xuggle.xuggler;

public interface ICodec {
   enum ID {
      CODEC_ID_MPEG4
   }
}
