package com.torlelin.image.agent.cloudserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torlelin.Headless;
import com.torlelin.device.DeviceInfo;
import com.torlelin.imagestudio.ConnectionInfo;
import com.torlelin.imagestudio.model.StudioConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * A configured cloud server whose connect failed leaves the disconnected stand-in in the manager's
 * map, as every server does when the agent is set to work only locally.
 */
public class CloudServerManagerTest {

   @Before
   public void workOnlyLocally() {
      Headless.parseArgs( new String[0] );
      StudioConfiguration.getInstance2().putOverride( "work.only.locally", "true" );
   }

   @Test
   public void signingDataOfAServerThatFailedToConnectIsNull() {
      CloudServerManager manager = CloudServerManager.getInstance();
      ConnectionInfo server = new ConnectionInfo( "127.0.0.1:8090" );
      manager.addCloudServer( server );
      try {
         assertNull( manager.getSigningDataFor( "device" ) );
      } finally {
         manager.removeCloudServer( server.toString() );
      }
   }

   @Test
   public void removingAServerThatFailedToConnectTellsTheListeners() {
      CloudServerManager manager = CloudServerManager.getInstance();
      ConnectionInfo server = new ConnectionInfo( "127.0.0.1:8091" );
      List<String> removed = new ArrayList<>();
      CloudServerListener listener = new CloudServerListener() {
         public void cloudServerAdded( String key, CloudServerClient client ) {}
         public void cloudServerRemoved( String key, CloudServerClient client ) { removed.add( key ); }
         public void cloudServerDeviceReserved( DeviceInfo info ) {}
         public void cloudServerDeviceReleased( DeviceInfo info ) {}
      };
      manager.addCloudServer( server );
      manager.addCloudServerListener( listener );
      try {
         manager.removeCloudServer( server.toString() );
      } finally {
         manager.removeCloudServerListener( listener );
      }
      assertEquals( List.of( server.toString() ), removed );
   }
}
