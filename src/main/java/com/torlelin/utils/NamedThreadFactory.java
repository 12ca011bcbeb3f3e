package com.torlelin.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each new thread after the given prefix and a running number ("Titan-1", "Titan-2", ...).
 * The threads are daemons, so the shared pools that use this factory never keep the program alive.
 */
public class NamedThreadFactory implements ThreadFactory {
   private final String name;
   private final AtomicInteger count = new AtomicInteger();

   public NamedThreadFactory( String name ) {
      this.name = name;
   }

   @Override
   public Thread newThread( Runnable r ) {
      Thread t = new Thread( r, name + count.incrementAndGet() );
      t.setDaemon( true );
      return t;
   }
}
