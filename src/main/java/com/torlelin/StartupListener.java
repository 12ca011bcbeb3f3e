/*
 * Callbacks that runStartup uses to report progress, startup, license failures and add-on mode.
 */
package com.torlelin;

import com.torlelin.licenseutil.LicenseInfo;

public interface StartupListener {
   public void logStatus( String status );

   public void onStart();

   public void onLicenseError( LicenseInfo licenseDetails );

   public void onAddOnStart();

}
