/*
 * Stand-in for com.xuggle.mediatool.IMediaWriter (Xuggler is not served): writes a video file
 * from BufferedImages. Made by ToolFactory.makeWriter.
 */
package com.xuggle.mediatool;

import com.xuggle.xuggler.ICodec;

import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

public interface IMediaWriter extends IMediaListener {
   int addVideoStream( int inputIndex, int streamId, ICodec.ID codecId, int width, int height );

   void encodeVideo( int streamIndex, BufferedImage image, long timeStamp, TimeUnit timeUnit );

   void close();
}
