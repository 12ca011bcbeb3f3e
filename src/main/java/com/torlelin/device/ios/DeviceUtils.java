package com.torlelin.device.ios;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ThreadUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Operations on iOS devices attached to this machine (remote devices go through the agent's
 * IosDevicesService instead), on top of the shared device helpers.
 *
 * The primitive operations (installing, uninstalling, listing and launching applications, the
 * console log, development mode, location) go through the native iOS device library
 * (AppInstallTask, UninstallAppTask, SyslogReader, AppLauncher, one library call for the others);
 * a library error comes back as a device-interaction InternalException, and development mode as
 * false. The lookups built on them are the project's own logic.
 */
public class DeviceUtils extends com.torlelin.device.DeviceUtils {

   /** A non-zero result of the device library as the callers' InternalException. */
   static void failOn( int rc, String action, String udid ) {
      if ( rc != 0 ) {
         throw new InternalException( null, "Could not " + action + " (device " + udid + ")", InternalException.DEVICE_INTERACTION );
      }
   }

   /** The XML plist the device library handed back, which is freed once read. */
   static NSObject readPlist( PointerByReference plist ) {
      Pointer p = plist.getValue();
      String xml = p.getString( 0 );
      ExperideviceLibrary.experifree( p );
      try {
         return PropertyListParser.parse( xml.getBytes( StandardCharsets.UTF_8 ) );
      } catch ( Exception e ) {
         throw new InternalException( e, e.getMessage(), InternalException.DEVICE_INTERACTION );
      }
   }

   public static List<AppInfo> getInstalledApplications( String udid, boolean includeAll ) {
      PointerByReference plist = new PointerByReference();
      failOn( ExperideviceLibrary.experi_list_apps( udid, includeAll ? 1 : 0, plist ), "list applications", udid );
      List<AppInfo> apps = new ArrayList<>();
      for ( NSObject app : ( (NSArray) readPlist( plist ) ).getArray() ) {
         AppInfoParser.parseAppInfo( apps, app );
      }
      return apps;
   }

   public static void installApplication( String ipaPath, String udid ) {
      String[] error = new String[1];
      new AppInstallTask( ipaPath, udid, error ).call();
      failOn( error[0] );
   }

   public static void uninstallApplication( String bundleId, String udid ) {
      String[] error = new String[1];
      new UninstallAppTask( bundleId, udid, error ).call();
      failOn( error[0] );
   }

   /** A task's error text, when it left one, as the callers' InternalException. */
   private static void failOn( String error ) {
      if ( error != null ) {
         throw new InternalException( null, error, InternalException.DEVICE_INTERACTION );
      }
   }

   public static void launchApplication( String bundleId, String udid ) {
      if ( !AppLauncher.getInstance( udid ).launchApp( bundleId ) ) {
         throw new InternalException( null, "Could not launch application " + bundleId + " (device " + udid + ")",
               InternalException.DEVICE_INTERACTION );
      }
   }

   public static String getIosVersion( String udid ) {
      return IosDeviceUtils.getDeviceProperties( udid ).get( "PRODUCT_VERSION" );
   }

   public static boolean enableDevelopmentMode( String udid ) {
      return ExperideviceLibrary.experi_enable_development_mode( udid ) == 0;
   }

   /**
    * Appends the device's console log, read for at most timeout milliseconds, to buf.
    */
   public static void readConsoleLog( String udid, int timeout, StringBuilder buf ) {
      SyslogReader log = new SyslogReader( udid );
      try {
         log.init();
      } catch ( IllegalStateException e ) {
         throw new InternalException( e, e.getMessage(), InternalException.DEVICE_INTERACTION );
      }
      try {
         long end = System.currentTimeMillis() + timeout;
         do {
            Object lines = log.getValue();
            if ( lines != null ) {
               buf.append( lines );
            }
            ThreadUtils.sleep( 100 );
         } while ( System.currentTimeMillis() < end );
      } finally {
         log.close();
      }
   }

   public static void setLocation( String udid, String latitude, String longitude ) {
      failOn( ExperideviceLibrary.experi_set_location( udid, latitude, longitude ), "set the location", udid );
   }

   public static void clearLocation( String udid ) {
      failOn( ExperideviceLibrary.experi_clear_location( udid ), "clear the location", udid );
   }

   /**
    * The user applications of the device.
    */
   public static List<AppInfo> getApplicationsInfo( String udid ) {
      return getInstalledApplications( udid, false );
   }

   /**
    * The installed applications keyed by lower-cased executable name, as the process monitor
    * matches them; applications without an executable name are left out.
    */
   public static Map<String, AppInfo> getInstalledApps( String udid ) {
      Map<String, AppInfo> apps = new HashMap<>();
      for ( AppInfo app : getInstalledApplications( udid, true ) ) {
         String executable = app.getBundleExecutable();
         if ( executable != null && !executable.trim().isEmpty() ) {
            apps.put( executable.toLowerCase(), app );
         }
      }
      return apps;
   }

   /**
    * The bundle id if that application is installed, else null.
    */
   public static String findInstalledApplication( String udid, String bundleId ) {
      AppInfo app = findApplication( udid, bundleId );
      return app == null ? null : app.getBundleId();
   }

   /**
    * The path of the installed application on the device, or null when it is not installed.
    */
   public static String getApplicationPath( String udid, String bundleId ) {
      AppInfo app = findApplication( udid, bundleId );
      return app == null ? null : app.getPath();
   }

   public static double parseVersionNumber( String version ) {
      return IosVersionParser.parseVersion( version );
   }

   static Logger _log = Logger.getLogger( DeviceUtils.class );

   private static final Map<String, ReentrantLock> pathLocks = new HashMap<>();

   /** Devices whose reboot is being tracked, by serial number. */
   static final Map<String, RebootMonitor> rebootMonitors = new ConcurrentHashMap<>();

   public static boolean setupDevelopmentMode( String udid ) {
      return enableDevelopmentMode( udid );
   }

   /**
    * Appends the device's console log, read for at most timeoutMillis, to buf.
    */
   public static void collectLog( String udid, int timeoutMillis, StringBuilder buf ) throws InterruptedException {
      readConsoleLog( udid, timeoutMillis, buf );
   }

   /**
    * Nothing to prepare: the application list is read from the device at each lookup.
    */
   public static void ensureApp( String udid, String bundleId ) {
   }

   /**
    * The path of the installed application, or the argument itself when it is already a path on
    * the device; null for a bundle id that is not installed.
    */
   public static String getAppRootPath( String udid, String bundleIdOrPath ) {
      String path = getApplicationPath( udid, bundleIdOrPath );
      return path != null || !bundleIdOrPath.contains( "/" ) ? path : bundleIdOrPath;
   }

   public static double getOsVersion( String udid ) {
      return parseVersionNumber( getIosVersion( udid ) );
   }

   public static boolean isVersionAtLeast( double version, double minimum ) {
      return version >= minimum;
   }

   public static boolean isInRebootPhase( String udid ) {
      RebootMonitor monitor = rebootMonitors.get( udid );
      return monitor != null && monitor.isRebooting();
   }

   /** The lock that serializes the installs from one path. */
   public static synchronized ReentrantLock getPathLock( String path ) {
      return pathLocks.computeIfAbsent( path, p -> new ReentrantLock() );
   }

   /** Unlocks the path's lock (null when it was never taken), and forgets it once no one waits. */
   public static synchronized void releasePathLock( String path, ReentrantLock lock ) {
      if ( lock == null || !lock.isHeldByCurrentThread() ) {
         return;
      }
      lock.unlock();
      if ( !lock.isLocked() && !lock.hasQueuedThreads() ) {
         pathLocks.remove( path );
      }
   }

   private static AppInfo findApplication( String udid, String bundleId ) {
      for ( AppInfo app : getInstalledApplications( udid, true ) ) {
         if ( app.getBundleId() != null && app.getBundleId().equals( bundleId ) ) {
            return app;
         }
      }
      return null;
   }
}
