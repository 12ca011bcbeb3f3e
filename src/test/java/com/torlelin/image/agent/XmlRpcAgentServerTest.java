package com.torlelin.image.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import com.torlelin.Headless;
import com.torlelin.config.ProductConfig;
import com.torlelin.licenseutil.LicenseBase;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The automation API over XML-RPC: the agent server started the way AgentManager starts it answers
 * a client's ping on its port and runs a controller command for the client's session.
 */
public class XmlRpcAgentServerTest {

   private static final String SESSION = "clientID:Debug:Client:12345";
   private static final String GESTURE_SESSION = "clientID:Debug:Client:12346";

   private XmlRpcAgentServer server;
   private XmlRpcClient client;

   @Before
   public void startServer() throws Exception {
      int port;
      try ( ServerSocket s = new ServerSocket( 0 ) ) {
         port = s.getLocalPort();
      }
      // The start order of Headless.main, up to the agent server that AgentManager.init makes.
      ProductConfig.macGridMode = true;
      Headless.parseArgs( new String[] { "-port=" + port } );
      Headless.ensureAppProperties( new Object() );
      LicenseBase.getInstance();
      server = new XmlRpcAgentServer();
      server.initialize( port );
      assertTrue( server.runServer() );
      XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
      config.setServerURL( new URL( "http://127.0.0.1:" + port + "/" ) );
      client = new XmlRpcClient();
      client.setConfig( config );
   }

   @After
   public void stopServer() {
      server.shutDownWebServer();
   }

   @Test
   public void answersAClientOnItsPort() throws Exception {
      Map<?, ?> ping = (Map<?, ?>) client.execute( "agent.pingServer", new Object[] { SESSION } );
      assertEquals( Boolean.TRUE, ping.get( "pong" ) );
      assertEquals( Boolean.TRUE, ping.get( "status" ) );
      // A controller command runs through the pre-execution steps and the command catalogue.
      Map<?, ?> devices = (Map<?, ?>) client.execute( "agent.getConnectedDevices", new Object[] { SESSION } );
      assertEquals( Boolean.TRUE, devices.get( "status" ) );
      assertEquals( "", devices.get( "text" ) );
   }

   @Test
   public void aGestureThatFailsToResolveCanBeStartedAgain() throws Exception {
      // The touch is given by an element, which cannot be found with no device, so performing
      // the gesture fails; a new gesture can then be started.
      client.execute( "agent.startMultiGesture", new Object[] { GESTURE_SESSION, "first" } );
      client.execute( "agent.multiTouchDown", new Object[] { GESTURE_SESSION, "NATIVE", "text=OK", 0, 0 } );
      Map<?, ?> perform = (Map<?, ?>) client.execute( "agent.performMultiGesture", new Object[] { GESTURE_SESSION } );
      assertEquals( Boolean.FALSE, perform.get( "status" ) );
      Map<?, ?> start = (Map<?, ?>) client.execute( "agent.startMultiGesture", new Object[] { GESTURE_SESSION, "second" } );
      assertEquals( Boolean.TRUE, start.get( "status" ) );
   }

   @Test
   public void aCounterOnTheDesktopIsReportedAsNotSupported() throws Exception {
      // With no device set the desktop handles the session; it reads no counters.
      Map<?, ?> counter = (Map<?, ?>) client.execute( "agent.getCounter", new Object[] { SESSION, "battery" } );
      assertEquals( Boolean.FALSE, counter.get( "status" ) );
      assertTrue( String.valueOf( counter ), String.valueOf( counter ).contains( "This option is not supported on this device" ) );
   }
}
