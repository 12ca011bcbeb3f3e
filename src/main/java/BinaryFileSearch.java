import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Test's line client for a device agent's JSON command port: each command is sent as one line and
 * its answer is the next line read.
 */
class BinaryFileSearch {
   private final Socket socket;
   private final BufferedReader reader;
   private final OutputStream out;

   BinaryFileSearch( int port, String host ) throws IOException {
      socket = new Socket( host, port );
      reader = new BufferedReader( new InputStreamReader( socket.getInputStream(), StandardCharsets.UTF_8 ) );
      out = socket.getOutputStream();
   }

   /** Sends the command and returns the answer line, waiting at most timeout ms for it. */
   String send( String command, int timeout ) throws IOException {
      socket.setSoTimeout( timeout );
      out.write( ( command + "\n" ).getBytes( StandardCharsets.UTF_8 ) );
      out.flush();
      return reader.readLine();
   }

   void close() throws IOException {
      socket.close();
   }
}
