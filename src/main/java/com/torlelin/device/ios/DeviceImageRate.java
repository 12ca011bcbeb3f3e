package com.torlelin.device.ios;

import org.apache.log4j.Logger;

import com.torlelin.utils.concurrent.Timeout;

/**
 * The pace of a device's screen reader: the interval between two frames, measured from the last
 * markNow(); throttle() waits out what is left of it, and at least the given pause.
 */
public class DeviceImageRate {
   private static final Logger _log = Logger.getLogger( DeviceImageRate.class );

   private final Object device;
   private volatile long interval;
   private volatile long mark = System.currentTimeMillis();

   /** @param device the device (or its serial number) the rate belongs to, named in the log */
   public DeviceImageRate( long interval, Object device ) {
      this.interval = interval;
      this.device = device;
   }

   public long get() {
      return interval;
   }

   public void set( long interval ) {
      _log.debug( "image interval of " + device + " set to " + interval + " ms" );
      this.interval = interval;
   }

   /** Starts the measure of the current frame. */
   public void markNow() {
      mark = System.currentTimeMillis();
   }

   /** Sleeps for the rest of the interval since markNow(), and for at least the given pause. */
   public void throttle( Timeout minimum ) throws InterruptedException {
      long left = interval - ( System.currentTimeMillis() - mark );
      Thread.sleep( Math.max( left, minimum.toMillis() ) );
   }
}
