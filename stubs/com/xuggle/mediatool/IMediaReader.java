/*
 * Stand-in for com.xuggle.mediatool.IMediaReader (Xuggler is not served): reads a video file
 * picture by picture and hands each one to its listeners. Made by ToolFactory.makeReader.
 */
package com.xuggle.mediatool;

import com.xuggle.xuggler.IError;

public interface IMediaReader {
   boolean addListener( IMediaListener listener );

   /** Null while pictures remain, an IError once the input ends or can't be read. */
   IError readPacket();
}
