package com.torlelin.image.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.torlelin.device.LoopbackAdbServer.SERIAL;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import com.torlelin.device.LoopbackAdbServer;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.Test;

/**
 * A client's device selection over XML-RPC on an Android device that a loopback adb server reports:
 * the device is found by its "adb:" name; the licence for Android, kept in force, ends the path.
 */
public class AndroidCommandTest {

   private static final String SESSION = "clientID:Debug:Client:12345";

   @Test
   public void selectsTheDeviceUpToTheAndroidLicence() throws Exception {
      int port;
      try ( ServerSocket s = new ServerSocket( 0 ) ) {
         port = s.getLocalPort();
      }
      ServerSocket adbServer = LoopbackAdbServer.startBridge( LoopbackAdbServer.adbProgram(), "-port=" + port );
      XmlRpcAgentServer server = new XmlRpcAgentServer();
      server.initialize( port );
      try {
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
         server.shutDownWebServer();
         LoopbackAdbServer.stopBridge( adbServer );
      }
   }
}
