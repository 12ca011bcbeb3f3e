package com.torlelin.device.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.Headless;
import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.LoopbackAdbServer;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.PropertyBuilder;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.device.ios.usbmux.MuxClient;
import com.torlelin.device.ios.usbmux.MuxProtocolHandler;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.agent.iphone.IphoneImageAgent;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceDiscovery;
import com.torlelin.utils.GeoLocation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.WebElement;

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
   private static final int OLD_UI_PORT = 37265;

   private static final BlockingQueue<String> connects = new LinkedBlockingQueue<>();
   private static final BlockingQueue<Integer> commands = new LinkedBlockingQueue<>();
   private static ServerSocket daemon;
   /** While set, the app device's old UI port answers each request with this body. */
   private static volatile byte[] oldUiReply;
   /** While set, the jailbroken device's agent port takes commands. */
   private static volatile boolean jailbrokenAgent;

   /** A usbmux plist message, framed as the program frames its own. */
   private static byte[] frame( NSDictionary plist ) {
      MuxProtocolHandler mux = new MuxProtocolHandler( null );
      return mux.buildPacket( mux.PLIST_TYPE, 1, plist.toXMLPropertyList().getBytes( StandardCharsets.UTF_8 ) );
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
         byte[] reply = oldUiReply;
         if ( device == 2 && port == OLD_UI_PORT && reply != null ) {
            out.write( frame( message( "Result", "Number", 0 ) ) );
            out.flush();
            // HTTP over the tunnel: one answer per request, until the client closes the socket.
            StringBuilder http = new StringBuilder();
            for ( int c = in.read(); c != -1; c = in.read() ) {
               http.append( (char) c );
               if ( http.toString().endsWith( "\r\n\r\n" ) ) {
                  out.write( ( "HTTP/1.1 200 OK\r\nContent-Length: " + reply.length + "\r\n\r\n" ).getBytes( StandardCharsets.US_ASCII ) );
                  out.write( reply );
                  out.flush();
                  http.setLength( 0 );
               }
            }
            s.close();
            return;
         }
         if ( device == 1 && port == 6578 && jailbrokenAgent ) {
            out.write( frame( message( "Result", "Number", 0 ) ) );
            out.flush();
            // The jailbroken agent's commands, until the client closes the socket.
            byte[] command = new byte[8];
            while ( true ) {
               in.readFully( command );
               in.skipBytes( command[4] & 0xFF );
               commands.add( (int) command[0] );
            }
         }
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
      // The agent's screen is opaque black, as while an app launches: it reads as blank.
      assertTrue( app.isScreenBlank() );

      // Install, as the install command ends once the application is prepared: the device
      // library refuses, and its error is the command's.
      File ipa = File.createTempFile( "app", ".ipa" );
      ipa.deleteOnExit();
      assertEquals( "Could not install application.", assertThrows( RuntimeException.class, () -> AbstractIosDevice.installOnDevice( ipa.getAbsolutePath(), app.getDeviceInfo() ) ).getMessage() );
      // Uninstall, as the runner and agent installers call it: the library's refusal too.
      assertEquals( "Could not uninstall application.", assertThrows( RuntimeException.class, () -> DeviceUtils.uninstallApplication( "com.example.app", app.getDeviceInfo().getSerialNumber() ) ).getMessage() );
   }

   @Test
   public void jailbrokenTypingGoesOnAfterATag() throws Exception {
      Device jailbroken = DeviceManager.getInstance().findDeviceBySerial( "ios:" + JAILBROKEN );
      jailbrokenAgent = true;
      try {
         // The landscape and portrait tags go as Oriantation, and the character after each is
         // typed (KeySend).
         jailbroken.sendKeys( "{landscape}a{portrait}b", null, -1, false, 0, 0 );
         assertTrue( received( commands, 9 ) && received( commands, 4 ) && received( commands, 9 ) && received( commands, 4 ) );
      } finally {
         jailbrokenAgent = false;
         jailbroken.disconnect();
      }
   }

   @Test
   public void safariAddressWithoutValue() throws Exception {
      // From iOS 9 the tab's address is the address element's value; an element without one gives
      // no address, and the lookup goes on.
      AbstractIosDevice jailbroken = (AbstractIosDevice) DeviceManager.getInstance().findDeviceBySerial( "ios:" + JAILBROKEN );
      DefaultDumpNode address = new DefaultDumpNode( null, null );
      address.setProperty( "text", new PropertyBuilder().setType( "text" ).setValue( "Address" ).build() );
      Method extractTabUrl = AbstractIosDevice.class.getDeclaredMethod( "extractTabUrl", UiNode[].class );
      extractTabUrl.setAccessible( true );
      String version = jailbroken.getVersion();
      jailbroken.setVersion( "9.0" );
      try {
         assertNull( extractTabUrl.invoke( jailbroken, (Object) new UiNode[] { address } ) );
      } finally {
         jailbroken.setVersion( version );
      }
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
      assertEquals( "Could not setup development mode on device " + APP, assertThrows( RuntimeException.class, () -> DeviceUtils.launchApplication( "com.example.app", APP ) ).getMessage() );
      assertEquals( "Could not set the location (device " + APP + ")", assertThrows( RuntimeException.class, () -> app.setLocation( new GeoLocation( "32.1", "34.8" ) ) ).getMessage() );
      assertEquals( "Could not clear the location (device " + APP + ")", assertThrows( RuntimeException.class, app::clearLocation ).getMessage() );
      // Reboot as rebootDevice asks for it; the OS version as the screenshot reader reads it.
      assertEquals( "Could not restart the device (device " + APP + ")", assertThrows( RuntimeException.class, () -> IosDeviceControl.reboot( APP ) ).getMessage() );
      assertEquals( "Could not read the device properties (device " + APP + ")", assertThrows( RuntimeException.class, () -> DeviceUtils.getOsVersion( APP ) ).getMessage() );
   }

   /** The app device as setDevice leaves it: reset, so its injector runs. */
   private static AbstractIosDevice appDevice() {
      AbstractIosDevice app = (AbstractIosDevice) DeviceManager.getInstance().findDeviceBySerial( "ios_app:" + APP );
      app.resetDevice();
      return app;
   }

   /** A jailbroken-device command asks usbmux for the agent's port, which the device refuses. */
   private static void reachesTheJailbrokenAgent( Runnable command ) throws Exception {
      RuntimeException e = assertThrows( "no agent runs on the device", RuntimeException.class, command::run );
      assertTrue( e.toString(), String.valueOf( e.getMessage() ).contains( "jailbroken agent is not running" ) );
      assertTrue( received( connects, "1:6578" ) );
   }

   @Test
   public void applicationsAndLaunch() throws Exception {
      AbstractIosDevice app = appDevice();
      // The application list and close go to the device library, which reaches no device.
      assertEquals( "Could not list applications (device " + APP + ")", assertThrows( RuntimeException.class, app::listAllFeatures ).getMessage() );
      assertEquals( "Could not setup development mode on device " + APP, assertThrows( RuntimeException.class, () -> app.applicationClose( "com.example.app" ) ).getMessage() );
      // The current application and the counters are asked of the agent's old UI port.
      assertNull( app.getDefaultDeviceInfo().getPackageName() );
      assertTrue( received( connects, "2:37265" ) );
      assertEquals( "The port was not found on the device", assertThrows( RuntimeException.class, () -> app.getCounterApp( "cpu" ) ).getMessage() );
      assertTrue( received( connects, "2:37265" ) );
      // A launch reaches launchWithCommand, which wants full control; the jailbroken device's
      // launch goes to its agent.
      assertEquals( "Failed to launch, the device should be on Full Control mode",
            assertThrows( RuntimeException.class, () -> app.registerCommandHandler( "com.example.app", CommandParams.empty().put( "relaunch", false ) ) ).getMessage() );
      // The exec node's launch goes to the same launch.
      assertEquals( "Failed to launch, the device should be on Full Control mode", assertThrows( RuntimeException.class, () -> app.launchAppInstrumented( "com.example.app", false, true ) ).getMessage() );
      Device jailbroken = DeviceManager.getInstance().findDeviceBySerial( "ios:" + JAILBROKEN );
      reachesTheJailbrokenAgent( () -> jailbroken.registerCommandHandler( "com.example.app", CommandParams.empty().put( "relaunch", false ) ) );
      // A program runs over the jailbroken device's SSH port.
      assertEquals( "Failed to run command", assertThrows( RuntimeException.class, () -> jailbroken.runProgram( "ls", "-l" ) ).getMessage() );
      assertTrue( received( connects, "1:22" ) );
   }

   @Test
   public void elementsAndTables() throws Exception {
      AbstractIosDevice app = appDevice();
      // Row counts, element properties and text read the element a native find located.
      String noFind = "Before you can operate on an object you should use nativeFind.";
      assertEquals( noFind, assertThrows( RuntimeException.class, () -> app.getElementCount( "Table", 0, true ) ).getMessage() );
      assertEquals( noFind, assertThrows( RuntimeException.class, () -> app.getDeviceProperty( "value", null ) ).getMessage() );
      assertEquals( noFind, assertThrows( RuntimeException.class, app::getText ).getMessage() );
      // A native lookup that finds nothing ends in the not-found error the Controller catches.
      assertEquals( "Failed to find element, null: text=Nothing", assertThrows( RuntimeException.class, () -> app.findElementInArea( null, "text=Nothing", 0, 0, null, false, null ) ).getMessage() );
      // Scrolling a table first lists the tables, from a dump through the old UI port, as the WEB
      // zone lookup dumps the screen.
      assertEquals( "The port was not found on the device", assertThrows( RuntimeException.class, () -> app.performOnElement( "Table", 0, 3, null ) ).getMessage() );
      assertTrue( received( connects, "2:37265" ) );
      assertEquals( "The port was not found on the device", assertThrows( RuntimeException.class, () -> app.findElementWithOptions( null, 0, "css", "#a", 0, false, null, false, false ) ).getMessage() );
      assertTrue( received( connects, "2:37265" ) );
      // A WEB zone's text and element count look for the web view in that dump too.
      assertEquals( "The port was not found on the device", assertThrows( RuntimeException.class, () -> app.findElementByIndex( null, 0, null ) ).getMessage() );
      assertEquals( "The port was not found on the device", assertThrows( RuntimeException.class, () -> app.countElements( null, 0, "text", "a" ) ).getMessage() );
      // A dump the agent answers (in UTF-16, as it sends it): each element keeps its own enabled
      // and first-responder flags.
      oldUiReply = "{\"subviews\":[{\"class\":\"UITextField\",\"isEnabled\":false,\"isFirstResponder\":true}]}".getBytes( StandardCharsets.UTF_16 );
      try {
         UIElement field = app.dumpElements( -1, -1, false, false, DumpOptions.getDefaultInstance(), null )[0];
         assertEquals( 0, field.isEnabled );
         assertEquals( 1, field.isFirstResponder );
      } finally {
         oldUiReply = null;
         app.getIosBridge().closeBridge( BridgePort.OLD_UI, "usb" );
      }
   }

   @Test
   public void elementsFoundInADump() throws Exception {
      AbstractIosDevice app = appDevice();
      // A dump with a hidden and a shown label: a partial text finds its label, and each found
      // element reports its own displayed state.
      oldUiReply = ( "{\"subviews\":[{\"class\":\"UILabel\",\"isHidden\":\"1\",\"accessibilityFrame\":{\"origin\":{\"x\":1,\"y\":1},\"size\":{\"width\":5,\"height\":5}}},"
            + "{\"class\":\"UILabel\",\"text\":\"Hello world\",\"isHidden\":\"0\",\"accessibilityFrame\":{\"origin\":{\"x\":1,\"y\":9},\"size\":{\"width\":5,\"height\":5}}}]}" ).getBytes( StandardCharsets.UTF_16 );
      try {
         assertEquals( 1, app.findElements( null, "partial_text=Hello" ).size() );
         List<WebElement> labels = app.findElements( "class", "UILabel" );
         assertEquals( 2, labels.size() );
         assertFalse( labels.get( 0 ).isDisplayed() );
         assertTrue( labels.get( 1 ).isDisplayed() );
      } finally {
         oldUiReply = null;
         app.getIosBridge().closeBridge( BridgePort.OLD_UI, "usb" );
      }
   }

   @Test
   public void pickersGesturesAndScreen() throws Exception {
      AbstractIosDevice app = appDevice();
      // Picker values come from the UI automation, which first readies the device through the
      // device library; shake and gestures go to the injector.
      assertEquals( "Could not setup development mode on device " + APP, assertThrows( RuntimeException.class, () -> app.getPickerValues( new DefaultDumpNode( null, null ), 0 ) ).getMessage() );
      assertEquals( "This operation supported only in non-instrumented mode", assertThrows( RuntimeException.class, app::shake ).getMessage() );
      assertEquals( "Missing gesture events to perform.", assertThrows( RuntimeException.class, () -> app.performMultiTouch( new ArrayList<>() ) ).getMessage() );
      assertEquals( "This operation supported only in non-instrumented mode", assertThrows( RuntimeException.class, () -> app.pinch( true, 100, 100, 50, true ) ).getMessage() );
      // Closing the keyboard and voice assistance go to the injector's UI automation, which the
      // device library readies first.
      assertEquals( "Could not setup development mode on device " + APP, assertThrows( RuntimeException.class, app::closeKeyboard ).getMessage() );
      assertEquals( "Could not setup development mode on device " + APP, assertThrows( RuntimeException.class, () -> app.activateVoiceAssistance( "hello" ) ).getMessage() );
      // The screen quality goes to the agent as SetQuality; the refresh to the screen capture,
      // which the device library readies first.
      app.setScreenQuality( 50 );
      assertTrue( received( commands, 16 ) );
      assertEquals( "Could not setup development mode on device " + APP, assertThrows( RuntimeException.class, () -> app.setScreenRefresh( 100 ) ).getMessage() );
      Device jailbroken = DeviceManager.getInstance().findDeviceBySerial( "ios:" + JAILBROKEN );
      reachesTheJailbrokenAgent( () -> jailbroken.touchMove( 10, 20 ) );
   }

   @Test
   public void browserTabs() throws Exception {
      AbstractIosDevice app = appDevice();
      // The tabs are Safari's: the foreground application is asked of the agent first.
      String safari = "Operation only supported when Safari is in the foreground.";
      assertEquals( safari, assertThrows( RuntimeException.class, app::getBrowserTabIds ).getMessage() );
      assertTrue( received( connects, "2:37265" ) );
      assertEquals( safari, assertThrows( RuntimeException.class, () -> app.switchTab( "1" ) ).getMessage() );
      // Clearing the cache picks the flow by the iOS version, which the device library gave none of.
      assertEquals( "Clear Safari caches not supported for the given device", assertThrows( RuntimeException.class, () -> app.isScreenRotated( true, true ) ).getMessage() );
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
