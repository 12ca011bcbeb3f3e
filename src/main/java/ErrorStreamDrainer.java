import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a child process's error stream to its end on its own daemon thread and discards it, so a
 * full error pipe cannot block the child.
 */
class ErrorStreamDrainer extends Thread {
   private final InputStream stream;

   ErrorStreamDrainer( InputStream stream ) {
      super( "ErrorStreamDrainer" );
      this.stream = stream;
      setDaemon( true );
   }

   @Override
   public void run() {
      byte[] buffer = new byte[4096];
      try {
         while ( stream.read( buffer ) >= 0 ) {
            // discarded
         }
      } catch ( IOException e ) {
         // the process ended or closed its stream
      } finally {
         try {
            stream.close();
         } catch ( IOException e ) {
            // nothing left to release
         }
      }
   }
}
