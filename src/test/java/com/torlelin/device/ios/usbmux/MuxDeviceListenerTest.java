package com.torlelin.device.ios.usbmux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * iOS device discovery: the agent asks a usbmux daemon for its devices and listens for attach and
 * detach events. The daemon here is a loopback socket that speaks the usbmux framing.
 */
public class MuxDeviceListenerTest {

   private ServerSocket daemon;
   private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

   @Before
   public void openDaemon() throws Exception {
      daemon = new ServerSocket( 0, 5, InetAddress.getLoopbackAddress() );
   }

   @After
   public void closeDaemon() throws Exception {
      daemon.close();
   }

   /** Answers the first request on the next connection with the given plists, in order. */
   private void serve( final NSDictionary... replies ) {
      Thread t = new Thread( () -> {
         try ( Socket s = daemon.accept() ) {
            DataInputStream in = new DataInputStream( s.getInputStream() );
            byte[] header = new byte[16];
            in.readFully( header );
            ByteBuffer h = ByteBuffer.wrap( header ).order( ByteOrder.LITTLE_ENDIAN );
            int size = h.getInt();
            assertEquals( 1, h.getInt() );
            assertEquals( 8, h.getInt() );
            byte[] body = new byte[size - 16];
            in.readFully( body );
            NSDictionary request = (NSDictionary) PropertyListParser.parse( body );
            requests.add( request.objectForKey( "MessageType" ).toString() );
            OutputStream out = s.getOutputStream();
            for ( NSDictionary reply : replies )
               out.write( frame( reply ) );
            out.flush();
            // Keeps the connection open until the client is done with it.
            in.read();
         } catch ( Exception ignored ) {
         }
      } );
      t.setDaemon( true );
      t.start();
   }

   private static byte[] frame( NSDictionary plist ) {
      byte[] body = plist.toXMLPropertyList().getBytes( StandardCharsets.UTF_8 );
      ByteBuffer b = ByteBuffer.allocate( 16 + body.length ).order( ByteOrder.LITTLE_ENDIAN );
      b.putInt( 16 + body.length ).putInt( 1 ).putInt( 8 ).putInt( 1 ).put( body );
      return b.array();
   }

   private static NSDictionary properties( int id, String serial ) {
      NSDictionary p = new NSDictionary();
      p.put( "DeviceID", id );
      p.put( "ProductID", 4776 );
      p.put( "LocationID", 336592896 );
      p.put( "SerialNumber", serial );
      p.put( "ConnectionType", "USB" );
      return p;
   }

   @Test
   public void listsTheDevicesTheDaemonReports() throws Exception {
      NSDictionary entry = new NSDictionary();
      entry.put( "DeviceID", 7 );
      entry.put( "Properties", properties( 7, "00008030-001A2B3C4D5E6F70" ) );
      NSDictionary reply = new NSDictionary();
      reply.put( "DeviceList", new NSArray( entry ) );
      serve( reply );

      List<UsbDeviceInfo> devices = MuxDeviceListener.queryDevices( "127.0.0.1", daemon.getLocalPort(), null );

      assertEquals( "ListDevices", requests.poll( 5, TimeUnit.SECONDS ) );
      assertEquals( 1, devices.size() );
      assertEquals( 7, devices.get( 0 ).getDeviceId() );
      assertEquals( "00008030-001A2B3C4D5E6F70", devices.get( 0 ).getSerialNumber() );
   }

   @Test
   public void aFailedResultIsReportedByName() throws Exception {
      NSDictionary reply = new NSDictionary();
      reply.put( "MessageType", "Result" );
      reply.put( "Number", 2 );
      serve( reply );
      try {
         MuxDeviceListener.queryDevices( "127.0.0.1", daemon.getLocalPort(), null );
         fail( "a bad result must fail" );
      } catch ( Exception e ) {
         // queryDevices throws the protocol error unchecked.
         assertTrue( e.toString(), e instanceof MuxProtocolException && e.getMessage().contains( "RESULT_BADDEV" ) );
      }
   }

   @Test
   public void attachAndDetachEventsReachTheListener() throws Exception {
      NSDictionary ok = new NSDictionary();
      ok.put( "MessageType", "Result" );
      ok.put( "Number", 0 );
      NSDictionary attached = new NSDictionary();
      attached.put( "MessageType", "Attached" );
      attached.put( "DeviceID", 12 );
      attached.put( "Properties", properties( 12, "f1e2d3c4b5a6" ) );
      NSDictionary detached = new NSDictionary();
      detached.put( "MessageType", "Detached" );
      detached.put( "DeviceID", 12 );
      serve( ok, attached, detached );

      final BlockingQueue<String> events = new LinkedBlockingQueue<>();
      MuxDeviceListener listener = new MuxDeviceListener( "127.0.0.1", daemon.getLocalPort(), null, new DeviceEventListener() {
         public void deviceAttached( MuxDeviceListener l, UsbDeviceInfo device ) {
            events.add( "attached " + device.getSerialNumber() + " " + device.getConnectionType() );
         }

         public void deviceDetached( MuxDeviceListener l, Integer deviceId ) {
            events.add( "detached " + deviceId );
         }

         public void listenerStopped( MuxDeviceListener l ) {
         }
      } );
      try {
         assertEquals( "Listen", requests.poll( 5, TimeUnit.SECONDS ) );
         assertEquals( "attached f1e2d3c4b5a6 USB", events.poll( 5, TimeUnit.SECONDS ) );
         assertEquals( "detached 12", events.poll( 5, TimeUnit.SECONDS ) );
      } finally {
         listener.close();
      }
   }
}
