package com.torlelin.device;

import com.torlelin.appconfig.AppConfiguration;

import java.io.File;

/**
 * The folders under the configuration directory where applications, their originals, signing
 * profiles and per-device data are kept. Each folder is created on first use.
 */
public class AppPaths {

   /** Prepared (instrumented) applications. */
   public static File getApksDir() {
      return DeviceUtils.getApkDirectory();
   }

   /** Applications as they were imported, before preparing. */
   public static File getOriginalApksDir() {
      return existing( DeviceUtils.getOriginalApksDirectory() );
   }

   /** Simulator application bundles. */
   public static File getAppsDirectory() {
      return folder( "apps" );
   }

   public static File getOriginalAppsDirectory() {
      return folder( "original-apps" );
   }

   /** Provisioning profiles. */
   public static File getProfilesDir() {
      return folder( "profiles" );
   }

   /** Reference files that profile cleanup keeps. */
   public static File getReferenceFilesDir() {
      return folder( "reference" );
   }

   /** Per-device data, one folder per UDID. */
   public static File getBaseDirectory() {
      return folder( "devices" );
   }

   private static File folder( String name ) {
      return existing( new File( AppConfiguration.getConfigurationFile(), name ) );
   }

   private static File existing( File dir ) {
      if ( !dir.exists() ) {
         dir.mkdirs();
      }
      return dir;
   }
}
