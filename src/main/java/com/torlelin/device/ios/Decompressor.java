package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

/**
 * Decodes the data of the Valeria screen server as its compression method requires: the planes of
 * a cached chunk, or a whole frame image.
 */
class Decompressor {
   private final CompressionMethod method;

   private Decompressor( CompressionMethod method ) {
      this.method = method;
   }

   static Decompressor create( CompressionMethod method ) {
      return new Decompressor( method );
   }

   /** The method of that name (a project property), ZIP when there is none such. */
   static Decompressor fromName( String name ) {
      for ( CompressionMethod method : CompressionMethod.values() ) {
         if ( method.name().equalsIgnoreCase( name ) ) {
            return create( method );
         }
      }
      return create( CompressionMethod.ZIP );
   }

   CompressionMethod getMethod() {
      return method;
   }

   /** The plain bytes of one plane of a chunk. */
   byte[] decompress( byte[] data ) throws IOException, DataFormatException {
      switch ( method ) {
         case ZIP:
            return inflate( data, 0, data.length );
         case JPEG:
         case JPEG_DONT_CACHE:
            BufferedImage plane = readImage( data, 0, data.length );
            Raster raster = plane.getRaster();
            int[] samples = raster.getSamples( 0, 0, raster.getWidth(), raster.getHeight(), 0, (int[]) null );
            byte[] bytes = new byte[ samples.length ];
            for ( int i = 0; i < samples.length; i++ ) {
               bytes[ i ] = (byte) samples[ i ];
            }
            return bytes;
         default:
            return data;
      }
   }

   /** A whole frame: an image file, zipped when the method is ZIP. */
   BufferedImage decompressImage( byte[] data, int offset, int length ) throws IOException {
      if ( method == CompressionMethod.ZIP ) {
         try {
            byte[] plain = inflate( data, offset, length );
            return readImage( plain, 0, plain.length );
         } catch ( DataFormatException e ) {
            throw new IOException( "Corrupt zipped frame", e );
         }
      }
      return readImage( data, offset, length );
   }

   private static BufferedImage readImage( byte[] data, int offset, int length ) throws IOException {
      BufferedImage image = ImageIO.read( new ByteArrayInputStream( data, offset, length ) );
      if ( image == null ) {
         throw new IOException( "Unknown image format in frame of " + length + " bytes" );
      }
      return image;
   }

   private static byte[] inflate( byte[] data, int offset, int length ) throws DataFormatException {
      Inflater inflater = new Inflater();
      inflater.setInput( data, offset, length );
      ByteArrayOutputStream out = new ByteArrayOutputStream( length * 4 );
      byte[] buffer = new byte[ 64 * 1024 ];
      while ( !inflater.finished() ) {
         int n = inflater.inflate( buffer );
         if ( n == 0 && ( inflater.needsInput() || inflater.needsDictionary() ) ) {
            break;
         }
         out.write( buffer, 0, n );
      }
      inflater.end();
      return out.toByteArray();
   }

   @Override
   public String toString() {
      return method.toString();
   }
}
