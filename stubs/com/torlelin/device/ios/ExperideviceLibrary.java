// Stand-in for the JNA binding of the native iOS device library (usbmux/lockdown services:
// instruments, screenshots, syslog, web inspector, app install, list and launch, device properties,
// development mode, location, restart). The native library
// is a device channel and is not rebuilt: no device is reachable through it, so every call that
// opens a channel or acts on a device returns the error code NO_DEVICE, hands back no handle and
// no data, and never calls the callbacks it is given.
package com.torlelin.device.ios;

import java.nio.IntBuffer;
import java.nio.LongBuffer;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.PointerByReference;

public class ExperideviceLibrary {
   /** The result of every call that needs a device. */
   public static final int NO_DEVICE = -1;

   public static class experi_instruments_t extends PointerType {
      public experi_instruments_t( Pointer p ) {
         super( p );
      }
   }

   public static class experi_screenshotr_t extends PointerType {
      public experi_screenshotr_t( Pointer p ) {
         super( p );
      }
   }

   public static class experi_syslog_t extends PointerType {
      public experi_syslog_t( Pointer p ) {
         super( p );
      }
   }

   public static class experi_webinspector_t extends PointerType {
      public experi_webinspector_t( Pointer p ) {
         super( p );
      }
   }

   public interface on_instruments_message extends Callback {
      int apply( int what, Pointer line );
   }

   public interface on_resource_usage_message extends Callback {
      void apply( Pointer sample );
   }

   public interface log_message extends Callback {
      void apply( int level, Pointer msg );
   }

   /** Buffers come only from the native side, which hands out none here. */
   public static void experifree( Pointer p ) {
   }

   public static int create_instruments( String deviceId, int debug, on_instruments_message callback, PointerByReference handle ) {
      return NO_DEVICE;
   }

   public static void enable_xcode6_mode( experi_instruments_t handle ) {
   }

   public static void enable_ios8_mode( experi_instruments_t handle ) {
   }

   public static void enable_restart_dtservicehub( experi_instruments_t handle ) {
   }

   public static void disable_restart_dtservicehub( experi_instruments_t handle ) {
   }

   public static void clean_instruments( experi_instruments_t handle ) {
   }

   /** Returns at once: there is no connection to watch. */
   public static void monitor_instruments_connection( experi_instruments_t handle ) {
   }

   public static void enqueue_automation_command( experi_instruments_t handle, String command ) {
   }

   public static int run_instruments( experi_instruments_t handle, String bundlePath, String bundleId, String appRootPath ) {
      return NO_DEVICE;
   }

   public static void send_home( experi_instruments_t handle ) {
   }

   public static Pointer instrumens_get_running_processes( experi_instruments_t handle ) {
      return null;
   }

   public static int processIdentifierForBundleIdentifier( experi_instruments_t handle, String bundleId ) {
      return 0;
   }

   public static void killPid( experi_instruments_t handle, int pid ) {
   }

   public static void enable_sampling_pid( experi_instruments_t handle, int pid ) {
   }

   public static Pointer sample_energy_attributes_of_pid( experi_instruments_t handle, int pid ) {
      return Pointer.NULL;
   }

   public static void disable_sampling_pid( experi_instruments_t handle, int pid ) {
   }

   public static void start_resource_usage_info( experi_instruments_t handle, on_resource_usage_message callback ) {
   }

   public static void stop_resource_usage_info( experi_instruments_t handle ) {
   }

   public static int experi_install_app( String deviceId, String path, PointerByReference error ) {
      return NO_DEVICE;
   }

   public static int experi_uninstall_app( String bundleId, String deviceId, PointerByReference error ) {
      return NO_DEVICE;
   }

   /** includeAll 1 lists the system applications too; the list is an XML plist array of app dictionaries. */
   public static int experi_list_apps( String deviceId, int includeAll, PointerByReference plist ) {
      return NO_DEVICE;
   }

   /** The properties (DEVICE_TYPE, PRODUCT_VERSION, DEVICE_NAME) as an XML plist dictionary. */
   public static int experi_get_device_properties( String deviceId, PointerByReference plist ) {
      return NO_DEVICE;
   }

   public static int experi_enable_development_mode( String deviceId ) {
      return NO_DEVICE;
   }

   public static int experi_set_location( String deviceId, String latitude, String longitude ) {
      return NO_DEVICE;
   }

   public static int experi_clear_location( String deviceId ) {
      return NO_DEVICE;
   }

   public static int experi_restart( String deviceId ) {
      return NO_DEVICE;
   }

   public static int launch_via_debugserver( String bundleId, String executablePath, String deviceId, on_instruments_message listener, int debug, int flags ) {
      return NO_DEVICE;
   }

   public static int get_device_crash_log( String deviceId, String targetDir ) {
      return NO_DEVICE;
   }

   public static int create_experishotr( String deviceId, PointerByReference handle ) {
      return NO_DEVICE;
   }

   public static void clean_experishotr( experi_screenshotr_t handle ) {
   }

   public static int get_one_screen( experi_screenshotr_t handle, PointerByReference buffer, LongBuffer size ) {
      return NO_DEVICE;
   }

   public static int get_one_compressed_screen( experi_screenshotr_t handle, PointerByReference buffer, LongBuffer size, int level ) {
      return NO_DEVICE;
   }

   public static int experi_start_syslog( String udid, Pointer options, PointerByReference handle ) {
      return NO_DEVICE;
   }

   public static Pointer experi_syslog_get( experi_syslog_t handle ) {
      return Pointer.NULL;
   }

   public static void experi_stop_syslog( experi_syslog_t handle ) {
   }

   public static int webinspector_create_with_sleep( String deviceId, int debug, on_instruments_message callback, int emulator, PointerByReference handle, int sleep ) {
      return NO_DEVICE;
   }

   public static void webinspector_free( experi_webinspector_t handle ) {
   }

   /** Lists no tabs. */
   public static void webinspector_list_tabs( experi_webinspector_t handle, PointerByReference pages, IntBuffer count ) {
      count.put( 0, 0 );
   }

   public static void webinspector_free_tabs( Pointer pages, int count ) {
   }

   public static int webinspector_navigate( Integer pageId, String url, experi_webinspector_t handle, Integer timeout ) {
      return NO_DEVICE;
   }

   public static int webinspector_send_command( String text, experi_webinspector_t handle, Integer timeout ) {
      return NO_DEVICE;
   }

   public static int webinspector_send_command_to_tab( String text, Integer tabId, experi_webinspector_t handle, Integer timeout ) {
      return NO_DEVICE;
   }
}
