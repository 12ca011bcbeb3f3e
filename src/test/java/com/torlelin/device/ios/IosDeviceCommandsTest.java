package com.torlelin.device.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.Headless;
import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.LoopbackAdbServer;
import com.torlelin.device.ios.usbmux.MuxClient;
import com.torlelin.dom.wrapper.DumpNode2;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.agent.iphone.IphoneImageAgent;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceDiscovery;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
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

   private static final BlockingQueue<String> connects = new LinkedBlockingQueue<>();
   private static final BlockingQueue<Integer> commands = new LinkedBlockingQueue<>();
   private static ServerSocket daemon;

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
   private static void handle( Socket s ) {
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
         // From here on the socket is the agent's: its version (500, whose int arrives in two
         // pieces, as a socket may deliver it), then a screen every 100 ms.
         out.write( new byte[] { 2, 0, 0, 0, (byte) 0xF4 } );
         out.flush();
         Thread.sleep( 200 );
         out.write( new byte[] { 1, 0, 0 } );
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

   /** One daemon for all cases: a device's bridges keep the daemon port it was found on. */
   @BeforeClass
   public static void findDevices() throws Exception {
      daemon = LoopbackAdbServer.start( IosDeviceCommandsTest::handle );
      // The local usbmux daemon's port.
      MuxClient.DEFAULT_PORT = daemon.getLocalPort();
      Headless.parseArgs( new String[0] );
      Headless.ensureAppProperties( new Object() );
      DeviceManager.getInstance();
      assertTrue( waitFor( JAILBROKEN ) && waitFor( APP ) );
      // Reset as setDevice resets it, the app device joins its injector to the agent's main port.
      appDevice();
      assertTrue( received( connects, "2:" + MAIN_PORT ) );
   }

   @AfterClass
   public static void stopDaemon() throws Exception {
      daemon.close();
   }

   /** Each case sees only the connections and commands it makes. */
   @Before
   public void clear() {
      connects.clear();
      commands.clear();
   }

   @Test
   public void commandsReachTheDevicesOverUsbmux() throws Exception {
      // The jailbroken device: its command asks usbmux for the agent's port, which the device
      // refuses; the code says the agent isn't running.
      Device jailbroken = DeviceManager.getInstance().findDeviceBySerial( "ios:" + JAILBROKEN );
      assertNotNull( jailbroken );
      reachesTheJailbrokenAgent( () -> jailbroken.click( null, -1, 10, 20, 1, false, 100 ) );

      // The app device: a tap, typing and a screenshot go over its injector's usbmux connection.
      AbstractIosDevice app = (AbstractIosDevice) DeviceManager.getInstance().findDeviceBySerial( "ios_app:" + APP );
      app.click( null, -1, 10, 20, 1, false, 100 );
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
      failsWith( "Could not install application.", () -> AbstractIosDevice.installOnDevice( ipa.getAbsolutePath(), app.getDeviceInfo() ) );
      // Uninstall, as the runner and agent installers call it: the library's refusal too.
      failsWith( "Could not uninstall application.", () -> DeviceUtils.uninstallApplication( "com.example.app", app.getDeviceInfo().getSerialNumber() ) );
   }

   @Test
   public void agentVersionInPieces() throws Exception {
      // The injector reads the agent's version whole, though its int arrives in two pieces.
      IphoneImageAgent agent = appDevice().getImageAgent();
      for ( int i = 0; i < 50 && agent.getInstrumentationVersion() != 500; i++ )
         Thread.sleep( 100 );
      assertEquals( 500, agent.getInstrumentationVersion() );
   }

   @Test
   public void deviceLibraryCallsEndInTheCallersMessages() throws Exception {
      AbstractIosDevice app = (AbstractIosDevice) DeviceManager.getInstance().findDeviceBySerial( "ios_app:" + APP );
      // Each call reaches the device library, which reaches no device: a local launch stops
      // where its launcher readies development mode, the others at the library's error.
      failsWith( "Could not setup development mode on device " + APP, () -> DeviceUtils.launchApplication( "com.example.app", APP ) );
      failsWith( "Could not set the location (device " + APP + ")", () -> app.setLocation( new com.torlelin.utils.GeoLocation( "32.1", "34.8" ) ) );
      failsWith( "Could not clear the location (device " + APP + ")", app::clearLocation );
      // Reboot as rebootDevice asks for it; the OS version as the screenshot reader reads it.
      failsWith( "Could not restart the device (device " + APP + ")", () -> IosDeviceControl.reboot( APP ) );
      failsWith( "Could not read the device properties (device " + APP + ")", () -> DeviceUtils.getOsVersion( APP ) );
   }

   private static void failsWith( String message, Runnable call ) {
      try {
         call.run();
         fail( "the device library reaches no device" );
      } catch ( RuntimeException e ) {
         assertEquals( message, e.getMessage() );
      }
   }

   /** The app device as setDevice leaves it: reset, so its injector runs. */
   private static AbstractIosDevice appDevice() {
      AbstractIosDevice app = (AbstractIosDevice) DeviceManager.getInstance().findDeviceBySerial( "ios_app:" + APP );
      app.resetDevice();
      return app;
   }

   /** A jailbroken-device command asks usbmux for the agent's port, which the device refuses. */
   private static void reachesTheJailbrokenAgent( Runnable command ) throws Exception {
      try {
         command.run();
         fail( "no agent runs on the device" );
      } catch ( RuntimeException e ) {
         assertTrue( e.toString(), String.valueOf( e.getMessage() ).contains( "jailbroken agent is not running" ) );
      }
      assertTrue( received( connects, "1:6578" ) );
   }

   @Test
   public void applicationsAndLaunch() throws Exception {
      AbstractIosDevice app = appDevice();
      // The application list and close go to the device library, which reaches no device.
      failsWith( "Could not list applications (device " + APP + ")", app::listAllFeatures );
      failsWith( "Could not setup development mode on device " + APP, () -> app.applicationClose( "com.example.app" ) );
      // The current application and the counters are asked of the agent's old UI port.
      assertNull( app.getDefaultDeviceInfo().getPackageName() );
      assertTrue( received( connects, "2:37265" ) );
      failsWith( "The port was not found on the device", () -> app.getCounterApp( "cpu" ) );
      assertTrue( received( connects, "2:37265" ) );
      // A launch reaches launchWithCommand, which wants full control; the jailbroken device's
      // launch goes to its agent.
      failsWith( "Failed to launch, the device should be on Full Control mode",
            () -> app.registerCommandHandler( "com.example.app", CommandParams.empty().put( "relaunch", false ) ) );
      // The exec node's launch goes to the same launch.
      failsWith( "Failed to launch, the device should be on Full Control mode", () -> app.launchAppInstrumented( "com.example.app", false, true ) );
      Device jailbroken = DeviceManager.getInstance().findDeviceBySerial( "ios:" + JAILBROKEN );
      reachesTheJailbrokenAgent( () -> jailbroken.registerCommandHandler( "com.example.app", CommandParams.empty().put( "relaunch", false ) ) );
      // A program runs over the jailbroken device's SSH port.
      failsWith( "Failed to run command", () -> jailbroken.runProgram( "ls", "-l" ) );
      assertTrue( received( connects, "1:22" ) );
   }

   @Test
   public void elementsAndTables() throws Exception {
      AbstractIosDevice app = appDevice();
      // Row counts, element properties and text read the element a native find located.
      String noFind = "Before you can operate on an object you should use nativeFind.";
      failsWith( noFind, () -> app.getElementCount( "Table", 0, true ) );
      failsWith( noFind, () -> app.getDeviceProperty( "value", null ) );
      failsWith( noFind, app::getText );
      // A native lookup that finds nothing ends in the not-found error the Controller catches.
      failsWith( "Failed to find element, null: text=Nothing", () -> app.findElementInArea( null, "text=Nothing", 0, 0, null, false, null ) );
      // Scrolling a table first lists the tables, from a dump through the old UI port, as the WEB
      // zone lookup dumps the screen.
      failsWith( "The port was not found on the device", () -> app.performOnElement( "Table", 0, 3, null ) );
      assertTrue( received( connects, "2:37265" ) );
      failsWith( "The port was not found on the device", () -> app.findElementWithOptions( null, 0, "css", "#a", 0, false, null, false, false ) );
      assertTrue( received( connects, "2:37265" ) );
      // A WEB zone's text and element count look for the web view in that dump too.
      failsWith( "The port was not found on the device", () -> app.findElementByIndex( null, 0, null ) );
      failsWith( "The port was not found on the device", () -> app.countElements( null, 0, "text", "a" ) );
   }

   @Test
   public void pickersGesturesAndScreen() throws Exception {
      AbstractIosDevice app = appDevice();
      // Picker values come from the UI automation, which first readies the device through the
      // device library; shake and gestures go to the injector.
      failsWith( "Could not setup development mode on device " + APP, () -> app.getPickerValues( new DumpNode2( null, null ), 0 ) );
      failsWith( "This operation supported only in non-instrumented mode", app::shake );
      failsWith( "Missing gesture events to perform.", () -> app.performMultiTouch( new ArrayList<>() ) );
      failsWith( "This operation supported only in non-instrumented mode", () -> app.pinch( true, 100, 100, 50, true ) );
      // Closing the keyboard and voice assistance go to the injector's UI automation, which the
      // device library readies first.
      failsWith( "Could not setup development mode on device " + APP, app::closeKeyboard );
      failsWith( "Could not setup development mode on device " + APP, () -> app.activateVoiceAssistance( "hello" ) );
      // The screen quality goes to the agent as SetQuality; the refresh to the screen capture,
      // which the device library readies first.
      app.setScreenQuality( 50 );
      assertTrue( received( commands, 16 ) );
      failsWith( "Could not setup development mode on device " + APP, () -> app.setScreenRefresh( 100 ) );
      Device jailbroken = DeviceManager.getInstance().findDeviceBySerial( "ios:" + JAILBROKEN );
      reachesTheJailbrokenAgent( () -> jailbroken.touchMove( 10, 20 ) );
   }

   @Test
   public void browserTabs() throws Exception {
      AbstractIosDevice app = appDevice();
      // The tabs are Safari's: the foreground application is asked of the agent first.
      String safari = "Operation only supported when Safari is in the foreground.";
      failsWith( safari, app::getBrowserTabIds );
      assertTrue( received( connects, "2:37265" ) );
      failsWith( safari, () -> app.switchTab( "1" ) );
      // Clearing the cache picks the flow by the iOS version, which the device library gave none of.
      failsWith( "Clear Safari caches not supported for the given device", () -> app.isScreenRotated( true, true ) );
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
