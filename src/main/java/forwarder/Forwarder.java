package forwarder;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Listens on a local address and carries every connection made to it to a port behind a cloud
 * agent, through the agent's forwarder (host and agent port), which connects on to the target
 * port. run() binds and returns; the connections are served on daemon threads until close().
 */
public class Forwarder
{
   protected static final Logger _log = Logger.getLogger( Forwarder.class );

   private final String name;
   private final SocketAddress localAddress;
   private final String host;
   private final int agentPort;
   private final int targetPort;
   private final boolean secured;
   private final List<Channel> channels = new CopyOnWriteArrayList<>();
   private volatile ServerSocket server;
   private volatile Thread acceptor;

   /** Forwards connections to the local port localPort (loopback) to targetPort behind the agent. */
   public Forwarder( String name, int localPort, String host, int agentPort, int targetPort )
   {
      this( name, new InetSocketAddress( InetAddress.getLoopbackAddress(), localPort ), host, agentPort, targetPort, false );
   }

   protected Forwarder( String name, SocketAddress localAddress, String host, int agentPort, int targetPort, boolean secured )
   {
      this.name = name;
      this.localAddress = localAddress;
      this.host = host;
      this.agentPort = agentPort;
      this.targetPort = targetPort;
      this.secured = secured;
   }

   /** Binds the local address; a subclass listening elsewhere than on TCP overrides it. */
   protected ServerSocket createServer( SocketAddress address ) throws IOException
   {
      ServerSocket socket = new ServerSocket();
      socket.setReuseAddress( true );
      socket.bind( address );
      return socket;
   }

   public synchronized void run() throws IOException
   {
      if ( server != null ) {
         return;
      }
      server = createServer( localAddress );
      _log.info( name + ": forwarding " + localAddress + " to port " + targetPort + " behind " + host + ":" + agentPort );
      acceptor = new Thread( this::acceptLoop, name );
      acceptor.setDaemon( true );
      acceptor.start();
   }

   public boolean isAlive()
   {
      Thread t = acceptor;
      return t != null && t.isAlive();
   }

   /** The connections being carried now. */
   public List<Channel> getChannels()
   {
      return channels;
   }

   public synchronized void close() throws IOException
   {
      ServerSocket s = server;
      server = null;
      for ( Channel c : channels ) {
         c.close();
      }
      if ( s != null ) {
         s.close();
      }
   }

   private void acceptLoop()
   {
      ServerSocket s = server;
      while ( s != null && !s.isClosed() ) {
         Socket local;
         try {
            local = s.accept();
         } catch ( IOException e ) {
            if ( !s.isClosed() ) {
               _log.warn( name + ": accept failed", e );
            }
            break;
         }
         try {
            Socket remote = AgentManagementClientFactory.createForwarderSocket( host, agentPort, targetPort, secured );
            Channel channel = new Channel( local, remote );
            channels.add( channel );
            channel.start();
         } catch ( IOException e ) {
            _log.warn( name + ": cannot reach " + host + ":" + agentPort, e );
            quietClose( local );
         }
      }
   }

   static void quietClose( Closeable c )
   {
      try {
         c.close();
      } catch ( IOException e ) {
         // already closed
      }
   }

   /** One forwarded connection: the bytes are copied both ways until either side closes. */
   public class Channel
   {
      private final Socket local;
      private final Socket remote;

      Channel( Socket local, Socket remote )
      {
         this.local = local;
         this.remote = remote;
      }

      void start() throws IOException
      {
         pump( local.getInputStream(), remote.getOutputStream(), name + " >" );
         pump( remote.getInputStream(), local.getOutputStream(), name + " <" );
      }

      private void pump( InputStream in, OutputStream out, String threadName )
      {
         Thread t = new Thread( () -> {
            byte[] buffer = new byte[16384];
            try {
               int n;
               while ( ( n = in.read( buffer ) ) >= 0 ) {
                  out.write( buffer, 0, n );
                  out.flush();
               }
            } catch ( IOException e ) {
               // the other side closed
            } finally {
               close();
            }
         }, threadName );
         t.setDaemon( true );
         t.start();
      }

      public void close()
      {
         quietClose( local );
         quietClose( remote );
         channels.remove( this );
      }
   }
}
