/*
 * Default handler installed by runStartup; it logs the thread and the exception through
 * Headless._log.
 */
package com.torlelin;

final class UncaughtHandler implements Thread.UncaughtExceptionHandler {
   @Override
   public void uncaughtException( Thread t, Throwable e ) {
      Headless._log.error( "Thread [" + t + "] got unexpected exception.", e );
   }
}
