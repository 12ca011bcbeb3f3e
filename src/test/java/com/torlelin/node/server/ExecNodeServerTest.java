package com.torlelin.node.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

import com.torlelin.Headless;
import com.torlelin.config.ProductConfig;
import com.torlelin.node.server.operations.data.InitDeviceProperties;
import com.torlelin.node.server.operations.data.Response;

import org.junit.Test;

/**
 * The remote exec-node socket: the server that Headless starts for -remote=N answers the node
 * client's first command on that port.
 */
public class ExecNodeServerTest {

   @Test
   public void answersTheClientsFirstCommand() throws Exception {
      int port;
      try ( ServerSocket s = new ServerSocket( 0 ) ) {
         port = s.getLocalPort();
      }
      ProductConfig.macGridMode = true;
      Headless.parseArgs( new String[] { "-remote=" + port } );
      Headless.ensureAppProperties( new Object() );
      ExecNodeServer.start( ProductConfig.buildNumber );
      ExecNodeClient client = new ExecNodeClient( port );
      try {
         InitDeviceProperties init = new InitDeviceProperties();
         Response response = client.sendCommand( init, 10000 );
         assertEquals( init.getId(), response.getId() );
         assertFalse( response.isStatus() );
         assertEquals( "No device was found", response.getMessage() );
      } finally {
         client.close();
         ExecNodeServer.stop();
      }
   }
}
