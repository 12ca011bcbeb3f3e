package com.torlelin.device.ios;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Asks the JVM for a garbage collection once the screen readers have dropped more image bytes
 * than a quarter of the maximum heap since the last one.
 */
class GarbageCollectorScheduler {
   private static final Logger _log = Logger.getLogger( GarbageCollectorScheduler.class );
   private static final GarbageCollectorScheduler INSTANCE = new GarbageCollectorScheduler();

   private final AtomicLong pendingBytes = new AtomicLong();
   private final long threshold = Runtime.getRuntime().maxMemory() / 4;

   static GarbageCollectorScheduler getInstance() {
      return INSTANCE;
   }

   /** Counts an image of that many bytes as garbage-to-be, and collects when enough has piled up. */
   void requestCollection( long bytes ) {
      if ( pendingBytes.addAndGet( bytes ) >= threshold ) {
         pendingBytes.set( 0 );
         _log.debug( "requesting garbage collection after " + threshold + " image bytes" );
         System.gc();
      }
   }
}
