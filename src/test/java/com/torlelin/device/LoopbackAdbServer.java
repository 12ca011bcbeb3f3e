package com.torlelin.device;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The adb server of the Android tests: a loopback socket that answers each connection on its own
 * thread with the test's handler, in the adb host protocol's framing (a 4-digit hex length, then
 * the text).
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
