/*
 * Stand-in for com.xuggle.mediatool.ToolFactory (Xuggler, a native FFmpeg wrapper, is not
 * served). It hands on to jcodec (org.jcodec:jcodec, jcodec-javase), a pure-Java encoder:
 * writers produce H.264 in an MP4 container at a fixed 4 frames per second, each picture held
 * until the next one's time stamp; readers decode MP4 files. Jcodec writes no other container,
 * so a writer for any other file type (e.g. ".ogg") can't be made and throws.
 */
package com.xuggle.mediatool;

import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IError;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jcodec.api.awt.AWTFrameGrab;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;

public class ToolFactory {
   private static final int FRAMES_PER_SECOND = 4;

   public static IMediaWriter makeWriter( String url ) {
      String name = url.toLowerCase();
      if ( !name.endsWith( ".mp4" ) && !name.endsWith( ".mov" ) ) {
         throw new UnsupportedOperationException( "No pure-Java encoder writes " + url );
      }
      return new Writer( new File( url ) );
   }

   public static IMediaWriter makeWriter( String url, IMediaReader reader ) {
      return makeWriter( url );
   }

   public static IMediaReader makeReader( String url ) {
      return new Reader( new File( url ) );
   }

   private static class Writer implements IMediaWriter {
      private final File file;
      private AWTSequenceEncoder encoder;
      private int width;
      private int height;
      private long framesWritten;

      Writer( File file ) {
         this.file = file;
      }

      @Override
      public int addVideoStream( int inputIndex, int streamId, ICodec.ID codecId, int width, int height ) {
         // H.264 works on whole 2x2 chroma blocks: odd sizes lose their last row or column.
         this.width = width & ~1;
         this.height = height & ~1;
         return 0;
      }

      @Override
      public synchronized void encodeVideo( int streamIndex, BufferedImage image, long timeStamp, TimeUnit timeUnit ) {
         try {
            if ( encoder == null ) {
               if ( width == 0 ) {
                  addVideoStream( 0, 0, ICodec.ID.CODEC_ID_MPEG4, image.getWidth(), image.getHeight() );
               }
               encoder = AWTSequenceEncoder.createSequenceEncoder( file, FRAMES_PER_SECOND );
            }
            BufferedImage frame = toFrame( image );
            long target = timeUnit.toMillis( timeStamp ) * FRAMES_PER_SECOND / 1000;
            do {
               encoder.encodeImage( frame );
               framesWritten++;
            } while ( framesWritten <= target );
         } catch ( IOException e ) {
            throw new RuntimeException( "Failed to encode a frame into " + file, e );
         }
      }

      private BufferedImage toFrame( BufferedImage image ) {
         if ( image.getWidth() == width && image.getHeight() == height && image.getType() == BufferedImage.TYPE_3BYTE_BGR ) {
            return image;
         }
         BufferedImage frame = new BufferedImage( width, height, BufferedImage.TYPE_3BYTE_BGR );
         frame.getGraphics().drawImage( image, 0, 0, width, height, null );
         return frame;
      }

      @Override
      public void onVideoPicture( BufferedImage image, long timeStamp, TimeUnit timeUnit ) {
         encodeVideo( 0, image, timeStamp, timeUnit );
      }

      @Override
      public synchronized void close() {
         if ( encoder == null ) {
            return;
         }
         try {
            encoder.finish();
         } catch ( IOException e ) {
            throw new RuntimeException( "Failed to finish " + file, e );
         } finally {
            encoder = null;
         }
      }
   }

   private static class Reader implements IMediaReader {
      private final File file;
      private final List<IMediaListener> listeners = new ArrayList<IMediaListener>();
      private SeekableByteChannel channel;
      private AWTFrameGrab grab;
      private long frameIndex;
      private boolean ended;

      Reader( File file ) {
         this.file = file;
      }

      @Override
      public boolean addListener( IMediaListener listener ) {
         return listeners.add( listener );
      }

      @Override
      public IError readPacket() {
         if ( ended ) {
            return new IError( "End of file" );
         }
         try {
            if ( grab == null ) {
               channel = NIOUtils.readableChannel( file );
               grab = AWTFrameGrab.createAWTFrameGrab( channel );
            }
            BufferedImage image = grab.getFrame();
            if ( image == null ) {
               return end( new IError( "End of file" ) );
            }
            long timeStamp = frameIndex++ * 1000 / FRAMES_PER_SECOND;
            for ( IMediaListener listener : listeners ) {
               listener.onVideoPicture( image, timeStamp, TimeUnit.MILLISECONDS );
            }
            return null;
         } catch ( Exception e ) {
            return end( new IError( String.valueOf( e ) ) );
         }
      }

      private IError end( IError error ) {
         ended = true;
         for ( IMediaListener listener : listeners ) {
            if ( listener instanceof IMediaWriter ) {
               ( (IMediaWriter) listener ).close();
            }
         }
         NIOUtils.closeQuietly( channel );
         return error;
      }
   }
}
