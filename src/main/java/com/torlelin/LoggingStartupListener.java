/*
 * StartupListener that writes status messages and a license error notice to the given log4j
 * logger, falling back to this class's own logger when it was constructed with null; the start and
 * add-on callbacks do nothing.
 */
package com.torlelin;

import com.torlelin.licenseutil.LicenseInfo;

import org.apache.log4j.Logger;

public class LoggingStartupListener implements StartupListener {
   Logger log = null;

   public LoggingStartupListener( Logger log ) {
      this.log = log;
   }

   @Override
   public void logStatus( String status ) {
      if ( log == null )
         log = Logger.getLogger( LoggingStartupListener.class );
      log.info( status );
   }

   @Override
   public void onStart() {
   }

   @Override
   public void onLicenseError( LicenseInfo licenseDetails ) {
      if ( log == null )
         log = Logger.getLogger( LoggingStartupListener.class );
      log.info( "License error" );
   }

   @Override
   public void onAddOnStart() {
   }

}
