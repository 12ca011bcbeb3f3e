package daemon.android;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentManagementService;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Stands in for the local adb server (port 5037) while cloud devices are under remote debug or
 * Appium: local adb clients see the registered devices as attached, and every request for one of
 * them is passed to the adb server on its agent, through the agent's forwarder.
 */
public class ADBForwarderHandler
{
   public static final int ADB_PORT = 5037;

   protected static volatile ADBForwarderHandler mInstance;

   protected final Logger mLog = Logger.getLogger( getClass() );
   protected final State mState = new State();

   private final List<OutputStream> trackers = new CopyOnWriteArrayList<>();
   private volatile ServerSocket server;

   public static ADBForwarderHandler getInstance()
   {
      if ( mInstance == null ) {
         synchronized ( ADBForwarderHandler.class ) {
            if ( mInstance == null ) {
               mInstance = new ADBForwarderHandler();
            }
         }
      }
      return mInstance;
   }

   /** The devices served, by serial number. */
   public class State
   {
      private final Map<String, ARDevice> devices = new LinkedHashMap<>();

      public synchronized ARDevice addDevice( String serial, ARDevice.RemotePurpose purpose, AgentManagementService agent,
            String remoteAddress, int agentPort, String status, boolean secured )
      {
         ARDevice device = new ARDevice( serial, purpose, agent, remoteAddress, agentPort, status, secured );
         devices.put( serial, device );
         devicesChanged();
         return device;
      }

      public synchronized ARDevice getDevice( String serial )
      {
         return serial == null ? null : devices.get( serial );
      }

      public synchronized ARDevice removeDevice( String serial )
      {
         ARDevice removed = serial == null ? null : devices.remove( serial );
         if ( removed != null ) {
            devicesChanged();
         }
         return removed;
      }

      public synchronized int getDevicesCount()
      {
         return devices.size();
      }

      public synchronized boolean isEmpty()
      {
         return devices.isEmpty();
      }

      synchronized List<ARDevice> list()
      {
         return new ArrayList<>( devices.values() );
      }
   }

   public boolean isDeviceGrabbed( String serial )
   {
      return mState.getDevice( serial ) != null;
   }

   /** Takes the new adb state of a served device and tells the tracking clients. */
   public void updateStatus( String serial, String status )
   {
      ARDevice device = mState.getDevice( serial );
      if ( device != null ) {
         device.setStatus( status );
         devicesChanged();
      }
   }

   /** Starts serving the local adb port, once; the local adb server must be stopped first. */
   public synchronized void bind() throws IOException
   {
      if ( server != null && !server.isClosed() ) {
         return;
      }
      ServerSocket socket = new ServerSocket();
      socket.setReuseAddress( true );
      socket.bind( new InetSocketAddress( InetAddress.getLoopbackAddress(), ADB_PORT ) );
      server = socket;
      startThread( "adb forwarder", () -> {
         while ( !socket.isClosed() ) {
            try {
               Socket client = socket.accept();
               startThread( "adb forwarder client", () -> serve( client ) );
            } catch ( IOException e ) {
               if ( !socket.isClosed() ) {
                  mLog.warn( "adb forwarder stopped", e );
               }
               return;
            }
         }
      } );
   }

   private static void startThread( String name, Runnable body )
   {
      Thread t = new Thread( body, name );
      t.setDaemon( true );
      t.start();
   }

   private void serve( Socket client )
   {
      try {
         DataInputStream in = new DataInputStream( client.getInputStream() );
         OutputStream out = client.getOutputStream();
         while ( true ) {
            String request = readRequest( in );
            if ( request == null ) {
               break;
            }
            if ( request.equals( "host:version" ) ) {
               reply( out, String.format( "%04x", 41 ) );
            } else if ( request.startsWith( "host:devices" ) ) {
               reply( out, deviceList() );
               break;
            } else if ( request.equals( "host:track-devices" ) ) {
               reply( out, deviceList() );
               trackers.add( out );
               // Kept open: the list is sent again on every change until the client leaves.
               while ( in.read() >= 0 ) {
               }
               trackers.remove( out );
               break;
            } else if ( request.equals( "host:kill" ) ) {
               reply( out, null );
               break;
            } else {
               ARDevice device = findDevice( request );
               if ( device == null ) {
                  fail( out, "device not found" );
                  break;
               }
               passOn( request, device, client );
               return;
            }
         }
      } catch ( IOException e ) {
         mLog.debug( "adb client left", e );
      }
      close( client );
   }

   /** The device a request is for: named by serial, or the only one served. */
   private ARDevice findDevice( String request )
   {
      String serial = null;
      if ( request.startsWith( "host:transport:" ) ) {
         serial = request.substring( "host:transport:".length() );
      } else if ( request.startsWith( "host-serial:" ) ) {
         String rest = request.substring( "host-serial:".length() );
         int cut = rest.lastIndexOf( ':' );
         serial = cut < 0 ? rest : rest.substring( 0, cut );
      }
      if ( serial != null ) {
         return mState.getDevice( serial );
      }
      List<ARDevice> all = mState.list();
      return all.size() == 1 ? all.get( 0 ) : null;
   }

   /** Sends the request on to the agent's adb server and then copies the bytes both ways. */
   private void passOn( String request, ARDevice device, Socket client ) throws IOException
   {
      Socket remote = AgentManagementClientFactory.createForwarderSocket( device.getRemoteAddress(), device.getAgentPort(),
            device.getAdbPort(), device.isSecured() );
      byte[] bytes = request.getBytes( StandardCharsets.UTF_8 );
      OutputStream remoteOut = remote.getOutputStream();
      remoteOut.write( String.format( "%04x", bytes.length ).getBytes( StandardCharsets.US_ASCII ) );
      remoteOut.write( bytes );
      remoteOut.flush();
      startThread( "adb forwarder >", () -> copy( client, remote ) );
      startThread( "adb forwarder <", () -> copy( remote, client ) );
   }

   private static void copy( Socket from, Socket to )
   {
      byte[] buffer = new byte[16384];
      try {
         InputStream in = from.getInputStream();
         OutputStream out = to.getOutputStream();
         int n;
         while ( ( n = in.read( buffer ) ) >= 0 ) {
            out.write( buffer, 0, n );
            out.flush();
         }
      } catch ( IOException e ) {
         // one side closed
      } finally {
         close( from );
         close( to );
      }
   }

   private static void close( Socket socket )
   {
      try {
         socket.close();
      } catch ( IOException e ) {
         // already closed
      }
   }

   private static String readRequest( DataInputStream in ) throws IOException
   {
      byte[] length = new byte[4];
      try {
         in.readFully( length );
      } catch ( IOException e ) {
         return null;
      }
      byte[] body = new byte[Integer.parseInt( new String( length, StandardCharsets.US_ASCII ), 16 )];
      in.readFully( body );
      return new String( body, StandardCharsets.UTF_8 );
   }

   private String deviceList()
   {
      StringBuilder sb = new StringBuilder();
      for ( ARDevice d : mState.list() ) {
         sb.append( d.getSerialNumber() ).append( '\t' ).append( d.getStatus() ).append( '\n' );
      }
      return sb.toString();
   }

   private void devicesChanged()
   {
      String list = deviceList();
      for ( OutputStream out : trackers ) {
         try {
            writeBlock( out, list );
         } catch ( IOException e ) {
            trackers.remove( out );
         }
      }
   }

   private static void reply( OutputStream out, String payload ) throws IOException
   {
      out.write( "OKAY".getBytes( StandardCharsets.US_ASCII ) );
      if ( payload != null ) {
         writeBlock( out, payload );
      }
      out.flush();
   }

   private static void fail( OutputStream out, String message ) throws IOException
   {
      out.write( "FAIL".getBytes( StandardCharsets.US_ASCII ) );
      writeBlock( out, message );
   }

   private static void writeBlock( OutputStream out, String payload ) throws IOException
   {
      byte[] bytes = payload.getBytes( StandardCharsets.UTF_8 );
      synchronized ( out ) {
         out.write( String.format( "%04x", bytes.length ).getBytes( StandardCharsets.US_ASCII ) );
         out.write( bytes );
         out.flush();
      }
   }
}
