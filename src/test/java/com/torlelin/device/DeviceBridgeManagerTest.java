package com.torlelin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.torlelin.device.LoopbackAdbServer.hex;

import com.torlelin.Headless;
import com.torlelin.config.ProductConfig;
import com.torlelin.imagestudio.model.StudioConfiguration;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Android discovery: ddmlib tracks the devices of an adb server and the program lists them. The
 * adb server here is a loopback socket that speaks the adb host protocol; the adb executable that
 * ddmlib runs first ("adb version", "adb start-server") is a shell script.
 */
public class DeviceBridgeManagerTest {

   private static final String SERIAL = "0123456789ABCDEF";
   private final AtomicInteger trackings = new AtomicInteger();
   private volatile OutputStream tracker;

   /** Answers host:track-devices with one device and keeps it open; refuses the rest (shell). */
   private void answer( Socket s ) throws Exception {
      OutputStream out = s.getOutputStream();
      if ( LoopbackAdbServer.read( new DataInputStream( s.getInputStream() ) ).equals( "host:track-devices" ) ) {
         trackings.incrementAndGet();
         out.write( "OKAY".getBytes() );
         out.write( hex( SERIAL + "\tdevice\n" ) );
         tracker = out;
      } else {
         out.write( "FAIL".getBytes() );
         out.write( hex( "unsupported" ) );
         s.close();
      }
   }

   @Test
   public void listsTheDeviceTheAdbServerReports() throws Exception {
      ServerSocket server = LoopbackAdbServer.start( this::answer );
      File adb = LoopbackAdbServer.adbProgram();

      // ddmlib's port option, and the program's adb.path setting.
      System.setProperty( "ANDROID_ADB_SERVER_PORT", String.valueOf( server.getLocalPort() ) );
      ProductConfig.macGridMode = true;
      Headless.parseArgs( new String[0] );
      Headless.ensureAppProperties( new Object() );
      StudioConfiguration.getInstance2().putOverride( "adb.path", adb.getAbsolutePath() );
      try {
         DeviceManager.getInstance();
         // What the Android init thread does.
         DeviceBridgeManager.getInstance();

         // A client picks the device by its id; Controller.getConnectedDevices lists the devices
         // DeviceManager holds.
         Device device = DeviceManager.getInstance().findDeviceBySerial( "adb:" + SERIAL );
         assertNotNull( device );
         assertTrue( DeviceManager.getInstance().getDevices().contains( device ) );
         assertEquals( SERIAL, device.getDeviceInfo().getSerialNumber() );
         assertEquals( DeviceStatus.Ready, device.getState() );
         // A WebDriver session first asks the device's os (DefaultCommandFactory); a locator is
         // turned into xpath before the element search (Controller.waitForElementInt).
         assertEquals( "Android", device.getProperty( "device.os" ) );
         assertEquals( "xpath=//*[@text='OK']", device.createController( null ).convert( "NATIVE", "text=OK", false ) );
         // The list's "audio" attribute is the audio support the cloud server reports.
         Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement( "device" );
         DeviceListBuilder.addDeviceElement( device, element );
         assertEquals( "false", element.getAttribute( "audio" ) );
         device.setPaused( true );
         DeviceListBuilder.addDeviceElement( device, element );
         assertEquals( "true", element.getAttribute( "audio" ) );
         // One bridge for the local adb server, not one per name it is looked up by.
         assertEquals( 1, trackings.get() );

         // The server's next list leaves the device out: the held device goes offline.
         tracker.write( hex( "" ) );
         tracker.flush();
         for ( int i = 0; i < 50 && device.getState() != DeviceStatus.Offline; i++ )
            Thread.sleep( 100 );
         assertEquals( DeviceStatus.Offline, device.getState() );
      } finally {
         System.clearProperty( "ANDROID_ADB_SERVER_PORT" );
         for ( DeviceBridge bridge : DeviceBridgeManager.getBridges() )
            bridge.disconnectBridge();
         server.close();
      }
   }
}
