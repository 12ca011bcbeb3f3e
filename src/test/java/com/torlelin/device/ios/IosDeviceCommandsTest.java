package com.torlelin.device.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.Headless;
import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.ios.usbmux.MuxClient;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceDiscovery;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * iOS device commands behind the licence check: a loopback usbmux daemon reports a jailbroken
 * device ("ios:") and an app device ("ios_app:"); the devices are found as Controller finds them
 * and their commands reach the daemon. On the app device's "main" port the daemon plays the
 * on-device agent: it sends the agent's version and screen frames, and takes the injector's
 * commands.
 */
public class IosDeviceCommandsTest {

   private static final String JAILBROKEN = "f1e2d3c4b5a6";
   private static final String APP = "00008030-001A2B3C4D5E6F70";
   private static final int MAIN_PORT = 6579;

   private final BlockingQueue<String> connects = new LinkedBlockingQueue<>();
   private final BlockingQueue<Integer> commands = new LinkedBlockingQueue<>();

   private static byte[] frame( NSDictionary plist ) {
      byte[] body = plist.toXMLPropertyList().getBytes( StandardCharsets.UTF_8 );
      ByteBuffer b = ByteBuffer.allocate( 16 + body.length ).order( ByteOrder.LITTLE_ENDIAN );
      b.putInt( 16 + body.length ).putInt( 1 ).putInt( 8 ).putInt( 1 ).put( body );
      return b.array();
   }

   private static NSDictionary message( String type, String key, Object value ) {
      NSDictionary d = new NSDictionary();
      d.put( "MessageType", type );
      d.put( key, value );
      return d;
   }

   private static NSDictionary attached( int id, String serial ) {
      NSDictionary p = new NSDictionary();
      p.put( "DeviceID", id );
      p.put( "ProductID", 4776 );
      p.put( "LocationID", 0 );
      p.put( "SerialNumber", serial );
      p.put( "ConnectionType", "USB" );
      NSDictionary d = message( "Attached", "DeviceID", id );
      d.put( "Properties", p );
      return d;
   }

   /** The agent's screen message: a 28-byte header (type, length) and a PNG. */
   private static byte[] screen() throws Exception {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write( new BufferedImage( 32, 48, BufferedImage.TYPE_INT_RGB ), "png", png );
      ByteBuffer b = ByteBuffer.allocate( 28 + png.size() ).order( ByteOrder.LITTLE_ENDIAN );
      b.putInt( 1 ).putInt( png.size() + 20 ).position( 28 );
      return b.put( png.toByteArray() ).array();
   }

   /** usbmux: Listen lists both devices; Connect reaches the app device's main port only. */
   private void serve( final ServerSocket daemon ) {
      Thread t = new Thread( () -> {
         while ( true ) {
            try {
               final Socket s = daemon.accept();
               Thread c = new Thread( () -> handle( s ) );
               c.setDaemon( true );
               c.start();
            } catch ( Exception e ) {
               return;
            }
         }
      } );
      t.setDaemon( true );
      t.start();
   }

   private void handle( Socket s ) {
      try {
         DataInputStream in = new DataInputStream( s.getInputStream() );
         OutputStream out = s.getOutputStream();
         byte[] header = new byte[16];
         in.readFully( header );
         byte[] body = new byte[ByteBuffer.wrap( header ).order( ByteOrder.LITTLE_ENDIAN ).getInt() - 16];
         in.readFully( body );
         NSDictionary request = (NSDictionary) PropertyListParser.parse( body );
         if ( request.objectForKey( "MessageType" ).toString().equals( "Listen" ) ) {
            out.write( frame( message( "Result", "Number", 0 ) ) );
            out.write( frame( attached( 1, JAILBROKEN ) ) );
            out.write( frame( attached( 2, APP ) ) );
            out.flush();
            in.read();
            return;
         }
         int device = Integer.parseInt( request.objectForKey( "DeviceID" ).toString() );
         int port = Integer.parseInt( request.objectForKey( "PortNumber" ).toString() );
         port = ( ( port & 0xFF ) << 8 ) | ( port >> 8 );
         connects.add( device + ":" + port );
         if ( device != 2 || port != MAIN_PORT ) {
            // Nothing listens on that port of the device.
            out.write( frame( message( "Result", "Number", 3 ) ) );
            out.flush();
            s.close();
            return;
         }
         out.write( frame( message( "Result", "Number", 0 ) ) );
         // From here on the socket is the agent's: its version, then a screen every 100 ms.
         out.write( new byte[] { 2, 0, 0, 0, (byte) 0xF4, 1, 0, 0 } );
         out.flush();
         Thread reader = new Thread( () -> {
            try {
               byte[] command = new byte[8];
               while ( true ) {
                  in.readFully( command );
                  in.skipBytes( command[4] & 0xFF );
                  commands.add( (int) command[0] );
               }
            } catch ( Exception e ) {
            }
         } );
         reader.setDaemon( true );
         reader.start();
         byte[] screen = screen();
         for ( int i = 0; i < 300 && !s.isClosed(); i++ ) {
            out.write( screen );
            out.flush();
            Thread.sleep( 100 );
         }
         s.close();
      } catch ( Exception e ) {
      }
   }

   private static boolean waitFor( String serial ) throws Exception {
      for ( int i = 0; i < 100; i++ ) {
         if ( IosDeviceDiscovery.getInstance().getDeviceBySerial( serial ) != null )
            return true;
         Thread.sleep( 100 );
      }
      return false;
   }

   @Test
   public void commandsReachTheDevicesOverUsbmux() throws Exception {
      ServerSocket daemon = new ServerSocket( 0, 10, InetAddress.getLoopbackAddress() );
      serve( daemon );
      // The local usbmux daemon's port.
      MuxClient.DEFAULT_PORT = daemon.getLocalPort();
      Headless.parseArgs( new String[0] );
      Headless.ensureAppProperties( new Object() );
      try {
         DeviceManager.getInstance();
         assertTrue( waitFor( JAILBROKEN ) && waitFor( APP ) );

         // The jailbroken device: its command asks usbmux for the agent's port, which the device
         // refuses; the code says the agent isn't running.
         Device jailbroken = DeviceManager.getInstance().findDeviceBySerial( "ios:" + JAILBROKEN );
         assertNotNull( jailbroken );
         try {
            jailbroken.click( null, -1, 10, 20, 1, false, 100 );
            fail( "no agent runs on the device" );
         } catch ( RuntimeException e ) {
            assertTrue( e.toString(), String.valueOf( e.getMessage() ).contains( "jailbroken agent is not running" ) );
         }
         assertTrue( received( connects, "1:6578" ) );

         // The app device: a tap, typing and a screenshot go over its injector's usbmux connection.
         AbstractIosDevice app = (AbstractIosDevice) DeviceManager.getInstance().findDeviceBySerial( "ios_app:" + APP );
         app.click( null, -1, 10, 20, 1, false, 100 );
         assertTrue( received( connects, "2:" + MAIN_PORT ) );
         // TouchBegin and TouchEnd; typed text goes as KeySend.
         assertTrue( received( commands, 1 ) && received( commands, 2 ) );
         app.sendKeys( "a", null, -1, false, 0, 0 );
         assertTrue( received( commands, 4 ) );
         BufferedImage image = app.getScreen( true ).getImage();
         assertEquals( 48, image.getHeight() );

         // Install, as the install command ends once the application is prepared: the device
         // library refuses, and its error is the command's.
         File ipa = File.createTempFile( "app", ".ipa" );
         ipa.deleteOnExit();
         try {
            AbstractIosDevice.installOnDevice( ipa.getAbsolutePath(), app.getDeviceInfo() );
            fail( "the device library reaches no device" );
         } catch ( RuntimeException e ) {
            assertEquals( "Could not install application.", e.getMessage() );
         }
         // Uninstall, as the runner and agent installers call it: the library's refusal too.
         try {
            DeviceUtils.uninstallApplication( "com.example.app", app.getDeviceInfo().getSerialNumber() );
            fail( "the device library reaches no device" );
         } catch ( RuntimeException e ) {
            assertEquals( "Could not uninstall application.", e.getMessage() );
         }
      } finally {
         daemon.close();
      }
   }

   /** Whether the value is among the queue's next 100 entries, each within 5 seconds. */
   private static boolean received( BlockingQueue<?> queue, Object value ) throws Exception {
      for ( int i = 0; i < 100; i++ ) {
         Object o = queue.poll( 5, TimeUnit.SECONDS );
         if ( o == null || o.equals( value ) )
            return o != null;
      }
      return false;
   }
}
