package com.torlelin;

import com.torlelin.licenseutil.LicenseInfo;

import org.apache.log4j.Logger;

/**
 * Logs startup progress; a null logger is replaced on first use.
 */
public class LoggingStartupListener implements StartupListener {
   Logger log = null;

   /**
    * Headless passes its _log, which runStartup assigns only after the listener is built, so it
    * can be null here.
    */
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
