package com.torlelin.device.ios;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.util.zip.DataFormatException;

/**
 * One cached chunk of a Valeria frame: its compressed Y, Cr and Cb planes, and the RGB pixels
 * decoded from them on demand, which may spill to a temporary file and are dropped when the cache
 * evicts the chunk.
 */
class YcrcbFrameDecoder extends SpillableCache<int[]> implements ChunkStore {
   /** How many reads a chunk's pixels are held weakly before they are held softly. */
   static volatile int defaultRegion = Integer.MAX_VALUE;

   private final YuvToRgbConverter converter = new YuvToRgbConverter();
   private int width;
   private int height;
   private byte[] y;
   private byte[] cr;
   private byte[] cb;
   private Decompressor decompressor;

   YcrcbFrameDecoder() {
      super( true );
      softThreshold = defaultRegion;
   }

   void setParameters( int width, int height, byte[] y, byte[] cr, byte[] cb, Decompressor decompressor ) {
      this.width = width;
      this.height = height;
      this.y = y;
      this.cr = cr;
      this.cb = cb;
      this.decompressor = decompressor;
   }

   @Override
   protected int[] computeValue() throws IOException, DataFormatException {
      return converter.convertRegion( width, height, new SizedByteArray( decompressor.decompress( y ) ),
            new SizedByteArray( decompressor.decompress( cb ) ), new SizedByteArray( decompressor.decompress( cr ) ) );
   }

   @Override
   protected int[] restoreValue( String cacheFile ) throws IOException {
      try ( DataInputStream in = new DataInputStream( new BufferedInputStream( new FileInputStream( cacheFile ) ) ) ) {
         int[] pixels = new int[ in.readInt() ];
         for ( int i = 0; i < pixels.length; i++ ) {
            pixels[ i ] = in.readInt();
         }
         return pixels;
      }
   }

   @Override
   protected void saveToFile( File file, int[] pixels ) throws IOException {
      try ( DataOutputStream out = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( file ) ) ) ) {
         out.writeInt( pixels.length );
         for ( int pixel : pixels ) {
            out.writeInt( pixel );
         }
      }
   }

   /** The size of the decoded chunk, in pixels. */
   @Override
   public long getSize() {
      return (long) width * height;
   }

   /** The cache let the chunk go: its spilled pixels are deleted. */
   @Override
   public void handle( Chunk key ) {
      invalidate();
      reset();
   }

   long getNum() {
      return converter.getNum();
   }
}
