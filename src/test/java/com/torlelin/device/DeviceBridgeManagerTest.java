package com.torlelin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.torlelin.device.LoopbackAdbServer.SERIAL;

import java.net.ServerSocket;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Android discovery: ddmlib tracks the devices of an adb server and the program lists them. The
 * adb server here is a loopback socket that speaks the adb host protocol; the adb executable that
 * ddmlib runs first ("adb version", "adb start-server") is a shell script.
 */
public class DeviceBridgeManagerTest {

   @Test
   public void listsTheDeviceTheAdbServerReports() throws Exception {
      // The agent's adb bridge, through ddmlib's port option and the program's adb.path setting.
      ServerSocket server = LoopbackAdbServer.startBridge( LoopbackAdbServer.adbProgram() );
      try {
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
         device.setAudioSupported( true );
         DeviceListBuilder.addDeviceElement( device, element );
         assertEquals( "true", element.getAttribute( "audio" ) );
         // One bridge for the local adb server, not one per name it is looked up by.
         assertEquals( 1, Collections.frequency( LoopbackAdbServer.requests, "host:track-devices" ) );

         // The server's next list leaves the device out: the held device goes offline.
         LoopbackAdbServer.tracker.getOutputStream().write( LoopbackAdbServer.hex( "" ) );
         for ( int i = 0; i < 50 && device.getState() != DeviceStatus.Offline; i++ )
            Thread.sleep( 100 );
         assertEquals( DeviceStatus.Offline, device.getState() );
      } finally {
         LoopbackAdbServer.stopBridge( server );
      }
   }
}
