package com.torlelin.image.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.torlelin.device.LoopbackAdbServer.hex;
import static com.torlelin.device.LoopbackAdbServer.read;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Map;

import com.torlelin.Headless;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.DeviceBridge;
import com.torlelin.device.DeviceBridgeManager;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.LoopbackAdbServer;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.licenseutil.LicenseBase;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.Test;

/**
 * A client's device selection over XML-RPC on an Android device that a loopback adb server reports:
 * the device is found by its "adb:" name; the licence for Android, kept in force, ends the path.
 */
public class AndroidCommandTest {

   private static final String SESSION = "clientID:Debug:Client:12345";
   private static final String SERIAL = "0123456789ABCDEF";
   private static volatile Socket tracker;

   /** The adb host protocol: the device list, a transport to the device and its shell's output. */
   private static void answer( Socket s ) throws Exception {
      DataInputStream in = new DataInputStream( s.getInputStream() );
      OutputStream out = s.getOutputStream();
      String request = read( in );
      if ( request.equals( "host:track-devices" ) ) {
         out.write( "OKAY".getBytes() );
         out.write( hex( SERIAL + "\tdevice\n" ) );
         tracker = s;
         return;
      }
      if ( request.equals( "host:transport:" + SERIAL ) ) {
         out.write( "OKAY".getBytes() );
         request = read( in );
      }
      if ( request.startsWith( "shell:" ) ) {
         out.write( "OKAY".getBytes() );
         if ( request.startsWith( "shell:getprop" ) )
            out.write( "[ro.build.version.release]: [11]\n[ro.product.model]: [Pixel 4]\n".getBytes() );
      } else {
         out.write( "FAIL".getBytes() );
         out.write( hex( "unsupported" ) );
      }
      s.close();
   }

   @Test
   public void selectsTheDeviceUpToTheAndroidLicence() throws Exception {
      ServerSocket adbServer = LoopbackAdbServer.start( AndroidCommandTest::answer );
      File adb = LoopbackAdbServer.adbProgram();
      int port;
      try ( ServerSocket s = new ServerSocket( 0 ) ) {
         port = s.getLocalPort();
      }
      System.setProperty( "ANDROID_ADB_SERVER_PORT", String.valueOf( adbServer.getLocalPort() ) );
      ProductConfig.macGridMode = true;
      Headless.parseArgs( new String[] { "-port=" + port } );
      Headless.ensureAppProperties( new Object() );
      StudioConfiguration.getInstance2().putOverride( "adb.path", adb.getAbsolutePath() );
      LicenseBase.getInstance();
      XmlRpcAgentServer server = new XmlRpcAgentServer();
      server.initialize( port );
      try {
         DeviceManager.getInstance();
         DeviceBridgeManager.getInstance();
         assertEquals( true, server.runServer() );
         XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
         config.setServerURL( new URL( "http://127.0.0.1:" + port + "/" ) );
         XmlRpcClient client = new XmlRpcClient();
         client.setConfig( config );

         // The client selects the device by its adb name: it is found and held, and the Android
         // licence, which stays in force, refuses it with the program's own message.
         Map<?, ?> set = (Map<?, ?>) client.execute( "agent.setDevice", new Object[] { SESSION, "adb:" + SERIAL } );
         assertEquals( Boolean.FALSE, set.get( "status" ) );
         assertEquals( "Failed to set device to: adb:" + SERIAL + ", License for Android device could not be obtained.",
               set.get( "errorMessage" ) );
         Map<?, ?> devices = (Map<?, ?>) client.execute( "agent.getConnectedDevices", new Object[] { SESSION } );
         assertTrue( devices.get( "text" ).toString().contains( SERIAL ) );
      } finally {
         System.clearProperty( "ANDROID_ADB_SERVER_PORT" );
         server.shutDownWebServer();
         for ( DeviceBridge bridge : DeviceBridgeManager.getBridges() )
            bridge.disconnectBridge();
         adbServer.close();
      }
   }
}
