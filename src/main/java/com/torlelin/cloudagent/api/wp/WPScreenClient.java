package com.torlelin.cloudagent.api.wp;

import com.torlelin.cloudagent.api.IosScreenClient;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Reads a Windows Phone device's screen frames from the cloud agent over one socket on the
 * agent's port, as IosScreenClient does for iOS: the connection opens on the first read, the
 * client sends the request name and the device's serial number, then reads frames, each a JSON
 * metadata block and a data block, both preceded by their length as a 4-byte big-endian int.
 */
public class WPScreenClient {

   static final String REQUEST = "wpScreen";

   private final String host;
   private final int port;
   private final String serialNumber;
   private volatile Socket socket;
   private DataInputStream in;
   private volatile boolean closed;

   public WPScreenClient( int port, String host, String serialNumber ) {
      this.port = port;
      this.host = host;
      this.serialNumber = serialNumber;
   }

   public synchronized WPSlicedImage getOneSlicedImage() throws IOException {
      if ( closed ) {
         throw new IOException( "Screen client of " + serialNumber + " is closed" );
      }
      if ( in == null ) {
         socket = new Socket();
         socket.connect( new InetSocketAddress( host, port ) );
         DataOutputStream out = new DataOutputStream( socket.getOutputStream() );
         out.writeUTF( REQUEST );
         out.writeUTF( serialNumber );
         out.flush();
         in = new DataInputStream( new BufferedInputStream( socket.getInputStream() ) );
      }
      String metadata = new String( IosScreenClient.readBlock( in ), StandardCharsets.UTF_8 );
      return new WPSlicedImage( metadata, IosScreenClient.readBlock( in ) );
   }

   /** Closes the connection; a read blocked on it fails. */
   public void close() {
      closed = true;
      Socket s = socket;
      if ( s != null ) {
         try {
            s.close();
         } catch ( IOException ignored ) {
         }
      }
   }
}
