package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.ios.profile.DeviceProfile;
import com.torlelin.device.ios.profile.ProvisioningProfileManager;
import com.torlelin.image.agent.appiphone.MayflyInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Application chores on an iOS device: on a device of this machine through DeviceUtils, on a
 * device of a cloud agent through the agent's iOS service.
 */
public class IosAppUtils {
   private static final Logger _log = Logger.getLogger( IosAppUtils.class );
   /** Profiles that expire within this many days are reported. */
   static final int EXPIRY_WARNING_DAYS = 14;

   public static boolean launchApplication( DeviceInfo deviceInfo, String bundleId ) {
      if ( !deviceInfo.isRemote() ) {
         return AppLauncher.getInstance( deviceInfo.getSerialNumber() ).launchApp( bundleId );
      }
      return withService( deviceInfo, service -> service.launchApplication( bundleId, deviceInfo.getSerialNumber() ) );
   }

   /** Brings the device to its home screen, by the Mayfly helper application on a local device. */
   public static void showHomeScreen( DeviceInfo deviceInfo ) {
      if ( !deviceInfo.isRemote() ) {
         MayflyInstaller.installAndLaunch( deviceInfo.getSerialNumber() );
         return;
      }
      withService( deviceInfo, service -> {
         service.sendHome( deviceInfo.getSerialNumber() );
         return null;
      } );
   }

   /** Readies a device of this machine for a UI automation connection. */
   public static void prepareDevice( String serialNumber ) {
      if ( !DeviceUtils.setupDevelopmentMode( serialNumber ) ) {
         throw new IllegalStateException( "Could not setup development mode on device " + serialNumber );
      }
   }

   /** The bundle ids of the applications of a device of this machine. */
   public static List<String> getInstalledApplications( String serialNumber, boolean includeAll ) {
      List<String> bundleIds = new ArrayList<>();
      for ( AppInfo app : DeviceUtils.getInstalledApplications( serialNumber, includeAll ) ) {
         bundleIds.add( app.getBundleId() );
      }
      return bundleIds;
   }

   /** Installs the application at the path or URL on a device of this machine. */
   public static void installApplication( String appUrl, String serialNumber ) {
      String path = appUrl;
      if ( appUrl.startsWith( "http://" ) || appUrl.startsWith( "https://" ) ) {
         try {
            File file = File.createTempFile( "app", appUrl.substring( appUrl.lastIndexOf( '.' ) ) );
            file.deleteOnExit();
            FileUtils.copyURLToFile( new URL( appUrl ), file );
            path = file.getAbsolutePath();
         } catch ( IOException e ) {
            throw new IllegalStateException( "Could not download application from " + appUrl, e );
         }
      }
      DeviceUtils.installApplication( path, serialNumber );
   }

   /** Makes sure a provisioning profile for the device is at hand, fetching one when needed. */
   public static void ensureProvisionProfile( String serialNumber ) {
      DeviceProfile profile = ProvisioningProfileManager.getInstance().selectProfile( serialNumber, false );
      _log.debug( "Provisioning profile for " + serialNumber + ": " + profile );
   }

   /** Reports the provisioning profiles that expire soon. */
   public static void notifyExpiringProfiles() {
      for ( DeviceProfile profile : ProvisioningProfileManager.getInstance().getProfiles() ) {
         long days = profile.daysUntilExpiry();
         if ( days < EXPIRY_WARNING_DAYS ) {
            _log.warn( "Provisioning profile " + profile.getName() + " (" + profile.getUdid() + ") "
                  + ( days < 0 ? "has expired" : "expires in " + days + " days" ) );
         }
      }
   }

   /** The name of the first *.app folder in the archive, if any. */
   public static Optional<String> findAppInZip( File archive ) {
      try ( ZipFile zip = new ZipFile( archive ) ) {
         Enumeration<? extends ZipEntry> entries = zip.entries();
         while ( entries.hasMoreElements() ) {
            String name = entries.nextElement().getName();
            int end = name.indexOf( ".app/" );
            if ( end >= 0 ) {
               return Optional.of( name.substring( 0, end + 4 ) );
            }
         }
      } catch ( IOException e ) {
         _log.warn( "Could not read archive " + archive, e );
      }
      return Optional.empty();
   }

   /**
    * Posts the JSON to the URL (a port of the device that the open forwarder makes reachable) and
    * returns the answer, or null when there is none.
    */
   public static ByteArrayOutputStream postJsonAndRead( String data, String url, Object forwarder ) {
      try {
         HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
         connection.setRequestMethod( "POST" );
         connection.setDoOutput( true );
         connection.setRequestProperty( "Content-Type", "application/json" );
         try ( OutputStream out = connection.getOutputStream() ) {
            out.write( ( data == null ? "" : data ).getBytes( StandardCharsets.UTF_8 ) );
         }
         try ( InputStream in = connection.getInputStream() ) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            IOUtils.copy( in, answer );
            return answer.size() == 0 ? null : answer;
         } finally {
            connection.disconnect();
         }
      } catch ( IOException e ) {
         throw new RuntimeException( "Could not post to " + url, e );
      }
   }

   private static <T> T withService( DeviceInfo deviceInfo, Function<IosDevicesService, T> call ) {
      String[] hostPort = deviceInfo.getUniqueId().split( ":" );
      IosDevicesService service = AgentManagementClientFactory.createIosService( hostPort[ 0 ], Integer.parseInt( hostPort[ 1 ] ), 30000,
            deviceInfo.isAgentSecured() );
      try {
         return call.apply( service );
      } finally {
         AgentManagementClientFactory.closeClient( service );
      }
   }
}
