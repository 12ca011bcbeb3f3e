package com.torlelin.image.agent.cloudserver;

import static org.junit.Assert.assertNull;

import com.torlelin.Headless;
import com.torlelin.imagestudio.ConnectionInfo;
import com.torlelin.imagestudio.model.StudioConfiguration;

import org.junit.Test;

/**
 * A configured cloud server whose connect failed leaves the disconnected stand-in in the manager's
 * map, as every server does when the agent is set to work only locally.
 */
public class CloudServerManagerTest {

   @Test
   public void signingDataOfAServerThatFailedToConnectIsNull() {
      Headless.parseArgs( new String[0] );
      StudioConfiguration.getInstance2().putOverride( "work.only.locally", "true" );
      CloudServerManager manager = CloudServerManager.getInstance();
      ConnectionInfo server = new ConnectionInfo( "127.0.0.1:8090" );
      manager.addCloudServer( server );
      try {
         assertNull( manager.getSigningDataFor( "device" ) );
      } finally {
         manager.removeCloudServer( server.toString() );
      }
   }
}
