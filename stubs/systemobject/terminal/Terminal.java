// Stand-in for the jsystem terminal (library not served): an abstract terminal over the streams a
// subclass opens in connect(). Commands are written to out; output is read from in until it ends
// with a prompt that ends a command.
package systemobject.terminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public abstract class Terminal {
   protected InputStream in;
   protected OutputStream out;
   private ArrayList<Prompt> prompts = new ArrayList<Prompt>();
   private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
   private String result = "";

   public abstract void connect() throws IOException;

   public abstract void disconnect();

   public abstract boolean isConnected();

   public abstract String getConnectionName();

   public void setPrompts( ArrayList<Prompt> prompts ) {
      this.prompts = prompts;
   }

   /** Writes the text to the terminal; with waitForEcho, reads until the text has come back. */
   public void sendString( String command, boolean waitForEcho ) {
      try {
         out.write( command.getBytes( StandardCharsets.UTF_8 ) );
         out.flush();
         if ( waitForEcho ) {
            readUntil( command.trim(), 10000, false );
         }
      } catch ( IOException e ) {
         throw new RuntimeException( "Failed to write to the " + getConnectionName() + " terminal", e );
      }
   }

   /**
    * Reads the output until it ends with a command-ending prompt; that output is then the result.
    * Throws if no prompt came within the timeout (ms).
    */
   public void waitForPrompt( long timeout ) {
      readUntil( null, timeout, true );
   }

   /** The output read up to the last prompt. */
   public String getResult() {
      return result;
   }

   private void readUntil( String text, long timeout, boolean prompt ) {
      long end = System.currentTimeMillis() + timeout;
      try {
         while ( true ) {
            while ( in.available() > 0 ) {
               buffer.write( in.read() );
               String read = buffer.toString( StandardCharsets.UTF_8 );
               if ( prompt ? endsWithPrompt( read ) : read.contains( text ) ) {
                  if ( prompt ) {
                     result = read;
                     buffer.reset();
                  }
                  return;
               }
            }
            if ( System.currentTimeMillis() >= end ) {
               throw new RuntimeException( "Timeout waiting for " + ( prompt ? "a prompt" : text ) + " on the " + getConnectionName() + " terminal" );
            }
            Thread.sleep( 20 );
         }
      } catch ( IOException e ) {
         throw new RuntimeException( "Failed to read from the " + getConnectionName() + " terminal", e );
      } catch ( InterruptedException e ) {
         Thread.currentThread().interrupt();
         throw new RuntimeException( e );
      }
   }

   private boolean endsWithPrompt( String read ) {
      String trimmed = read.trim();
      for ( Prompt p : prompts ) {
         if ( p.isCommandEnd() && p.getPrompt() != null && trimmed.endsWith( p.getPrompt() ) ) {
            return true;
         }
      }
      return false;
   }
}
