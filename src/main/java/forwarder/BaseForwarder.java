package forwarder;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.file.AccessDeniedException;

import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

/**
 * A forwarder whose local end may be a unix domain socket (such as the usbmuxd socket), so local
 * tools talk to a device of the given platform behind a cloud agent as if it were attached here.
 */
public class BaseForwarder extends Forwarder
{
   public BaseForwarder( String name, SocketAddress localAddress, InetSocketAddress agentAddress, String serialNumber,
         int targetPort, boolean secured, String platform )
   {
      super( name, localAddress, agentAddress.getHostString(), agentAddress.getPort(), targetPort, secured );
   }

   @Override
   protected ServerSocket createServer( SocketAddress address ) throws IOException
   {
      if ( !( address instanceof AFUNIXSocketAddress ) ) {
         return super.createServer( address );
      }
      File file = ( (AFUNIXSocketAddress) address ).getFile();
      File dir = file.getAbsoluteFile().getParentFile();
      if ( ( file.exists() && !file.canWrite() ) || ( dir != null && !dir.canWrite() ) ) {
         throw new AccessDeniedException( file.getPath() );
      }
      AFUNIXServerSocket server = AFUNIXServerSocket.newInstance();
      server.bind( address );
      return server;
   }
}
