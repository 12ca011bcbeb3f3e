/*
 * Stand-in for org.restlet.Restlet (Restlet framework, not served by Maven Central): something
 * that handles a request by filling in the response; subclasses override handle().
 */
package org.restlet;

public abstract class Restlet {
   private Context context;
   private volatile boolean started;

   public Restlet() {
      this( null );
   }

   public Restlet( Context context ) {
      this.context = context;
   }

   public Context getContext() {
      return context;
   }

   public void handle( Request request, Response response ) {
      if( !started ) {
         try {
            start();
         } catch( Exception e ) {
            throw new IllegalStateException( "Could not start " + getClass().getName(), e );
         }
      }
   }

   public synchronized void start() throws Exception {
      started = true;
   }

   public synchronized void stop() throws Exception {
      started = false;
   }

   public boolean isStarted() {
      return started;
   }
}
