package com.torlelin.device;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The adb server of the Android tests: a loopback socket that answers each connection on its own
 * thread with the test's handler, in the adb host protocol's framing (a 4-digit hex length, then
 * the text). The iOS test's usbmux daemon is started the same way.
 */
public final class LoopbackAdbServer {

   public interface Handler {
      void answer( Socket s ) throws Exception;
   }

   private LoopbackAdbServer() {
   }

   public static String read( DataInputStream in ) throws IOException {
      byte[] length = new byte[4];
      in.readFully( length );
      byte[] request = new byte[Integer.parseInt( new String( length, StandardCharsets.US_ASCII ), 16 )];
      in.readFully( request );
      return new String( request, StandardCharsets.UTF_8 );
   }

   public static byte[] hex( String payload ) {
      return ( String.format( "%04x", payload.length() ) + payload ).getBytes( StandardCharsets.UTF_8 );
   }

   /** The adb program that ddmlib runs first ("adb version", "adb start-server"): a shell script. */
   public static File adbProgram() throws IOException {
      File adb = new File( Files.createTempDirectory( "adb" ).toFile(), "adb" );
      Files.write( adb.toPath(), "#!/bin/sh\necho 'Android Debug Bridge version 1.0.41'\n".getBytes() );
      adb.setExecutable( true );
      adb.deleteOnExit();
      adb.getParentFile().deleteOnExit();
      return adb;
   }

   /** Listens on 127.0.0.1 until the returned socket is closed. */
   public static ServerSocket start( Handler handler ) throws IOException {
      ServerSocket server = new ServerSocket( 0, 5, InetAddress.getLoopbackAddress() );
      Thread t = new Thread( () -> {
         while ( true ) {
            try {
               Socket s = server.accept();
               Thread c = new Thread( () -> {
                  try {
                     handler.answer( s );
                  } catch ( Exception e ) {
                     // the client went away
                  }
               } );
               c.setDaemon( true );
               c.start();
            } catch ( IOException e ) {
               return;
            }
         }
      } );
      t.setDaemon( true );
      t.start();
      return server;
   }
}
