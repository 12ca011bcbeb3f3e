/*
 * Starts device discovery in the background according to licensed features. initDevices launches
 * an Android bridge thread when the ANDROID feature is active, and a connectivity monitor when
 * onlyMode is off, OperatingSystemUtil.isNotOsx() is true and WINDOWS_PHONE is active. It always
 * starts the iOS bridge thread, which checks its own license. It returns without waiting for any
 * of these threads.
 */
package com.torlelin;

import com.torlelin.config.ProductConfig;
import com.torlelin.image.agent.wp.connectivity.ConnectivityMonitor;
import com.torlelin.licenseutil.FeatureLicenseManager;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.utils.OperatingSystemUtil;

import org.apache.log4j.Logger;

public class DeviceInitializer {
   private static Logger _log = Logger.getLogger( DeviceInitializer.class );
   private static DeviceInitializer instance = new DeviceInitializer();
   private static final Object lock = new Object();

   private DeviceInitializer() {}

   public static DeviceInitializer getInstance() {
      return instance;
   }

   public void initDevices() {
      if ( FeatureLicenseManager.getInstance().getActiveFeatureIds().contains( LicenseFeature.ANDROID ) ) {
         // Init bridges.
         new AndroidDeviceInitThread( this, "init-android-device-manager" ).start();
      }

      if ( !ProductConfig.onlyMode && OperatingSystemUtil.isNotOsx() ) {
         if ( FeatureLicenseManager.getInstance().getActiveFeatureIds().contains( LicenseFeature.WINDOWS_PHONE ) ) {
            new ConnectivityMonitor().start();
         }
      }

      new IosBridgeInitThread( this, "IOS bridge init" ).start();
   }
}
