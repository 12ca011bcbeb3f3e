package com.torlelin.cloudagent.api;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocketFactory;

/**
 * Reads an iOS device's screen frames from the cloud agent over one socket on the agent's port.
 * The connection opens on the first read: the client sends the request name, the device's serial
 * number and the screen usage, then reads frames, each a JSON metadata block and a data block,
 * both preceded by their length as a 4-byte big-endian int.
 */
public class IosScreenClient {

   static final String REQUEST = "iosScreen";
   /** The screen usage when none is given. */
   static final int DEFAULT_USAGE = 1;

   private final String host;
   private final int port;
   private final String serialNumber;
   private final int usage;
   private final boolean secured;
   private volatile Socket socket;
   private DataInputStream in;
   private volatile boolean closed;

   public IosScreenClient( int port, String host, String serialNumber, boolean secured ) {
      this( port, host, serialNumber, DEFAULT_USAGE, secured );
   }

   public IosScreenClient( int port, String host, String serialNumber, int usage, boolean secured ) {
      this.port = port;
      this.host = host;
      this.serialNumber = serialNumber;
      this.usage = usage;
      this.secured = secured;
   }

   public synchronized IosSlicedImage getOneSlicedImage() throws IOException {
      DataInputStream input = connect();
      String metadata = new String( readBlock( input ), StandardCharsets.UTF_8 );
      return new IosSlicedImage( metadata, readBlock( input ) );
   }

   private DataInputStream connect() throws IOException {
      if ( closed ) {
         throw new IOException( "Screen client of " + serialNumber + " is closed" );
      }
      if ( in == null ) {
         socket = secured ? SSLSocketFactory.getDefault().createSocket() : new Socket();
         socket.connect( new InetSocketAddress( host, port ) );
         DataOutputStream out = new DataOutputStream( socket.getOutputStream() );
         out.writeUTF( REQUEST );
         out.writeUTF( serialNumber );
         out.writeInt( usage );
         out.flush();
         in = new DataInputStream( new BufferedInputStream( socket.getInputStream() ) );
      }
      return in;
   }

   /** Reads one block: its length as a 4-byte big-endian int, then its bytes. */
   public static byte[] readBlock( DataInputStream input ) throws IOException {
      int length = input.readInt();
      if ( length < 0 ) {
         throw new IOException( "Bad block length " + length );
      }
      byte[] block = new byte[length];
      input.readFully( block );
      return block;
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
