/*
 * Shutdown hook that runs the minicap, license and resource workers in parallel, then waits up to
 * 45 s for each in turn, about 135 s at most in total.
 */
package com.torlelin;

final class ShutdownThread extends Thread {

   @Override
   public void run() {
      final Thread t2 = new MinicapPerishThread( this, "minicapPerish" );
      t2.start();

      final Thread t3 = new ExitThread( this, "Exit" );
      t3.start();

      final Thread t4 = new ResourceRemoverThread( this, "rmv-rsc" );
      t4.start();

      try {
         final long ms = 45000;
         t2.join( ms );
         t3.join( ms );
         t4.join( ms );
      }
      catch ( InterruptedException e ) {
         Headless._log.error( e );
         Thread.currentThread().interrupt();
      }
   }
}
