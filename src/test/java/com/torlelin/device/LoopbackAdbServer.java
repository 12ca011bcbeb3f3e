package com.torlelin.device;

import com.torlelin.Headless;
import com.torlelin.config.ProductConfig;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.licenseutil.LicenseBase;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The adb server of the Android tests: a loopback socket that answers each connection on its own
 * thread, in the adb host protocol's framing (a 4-digit hex length, then the text), and the
 * agent's adb bridge on it. The iOS test's usbmux daemon is started the same way with its own
 * handler.
 */
public final class LoopbackAdbServer {

   /** The one device the adb server reports. */
   public static final String SERIAL = "0123456789ABCDEF";
   /** Every request that reached the adb server or, through a transport, the device. */
   public static final List<String> requests = new CopyOnWriteArrayList<>();
   /** The device list's connection, held open as the server holds it. */
   public static volatile Socket tracker;

   public interface Handler {
      void answer( Socket s ) throws Exception;
   }

   private LoopbackAdbServer() {
   }

   private static String read( DataInputStream in ) throws IOException {
      byte[] length = new byte[4];
      in.readFully( length );
      byte[] request = new byte[Integer.parseInt( new String( length, StandardCharsets.US_ASCII ), 16 )];
      in.readFully( request );
      return new String( request, StandardCharsets.UTF_8 );
   }

   public static byte[] hex( String payload ) {
      return ( String.format( "%04x", payload.length() ) + payload ).getBytes( StandardCharsets.UTF_8 );
   }

   /** The adb host protocol for SERIAL: the device list, a transport to the device, its shell and sync. */
   private static void answer( Socket s ) throws Exception {
      DataInputStream in = new DataInputStream( s.getInputStream() );
      OutputStream out = s.getOutputStream();
      String request = read( in );
      requests.add( request );
      if ( request.equals( "host:track-devices" ) ) {
         out.write( "OKAY".getBytes() );
         out.write( hex( SERIAL + "\tdevice\n" ) );
         tracker = s;
         return;
      }
      if ( request.equals( "host:transport:" + SERIAL ) ) {
         out.write( "OKAY".getBytes() );
         request = read( in );
         requests.add( request );
      }
      if ( request.startsWith( "shell:" ) ) {
         out.write( "OKAY".getBytes() );
         if ( request.equals( "shell:getprop" ) )
            out.write( "[ro.build.version.release]: [11]\n[sys.boot_completed]: [1]\n".getBytes() );
         else if ( request.startsWith( "shell:getprop sys.boot_completed" ) || request.startsWith( "shell:settings get" ) )
            out.write( "1\n".getBytes() );
         else if ( request.startsWith( "shell:dumpsys battery" ) )
            out.write( "  level: 87\n  scale: 100\n".getBytes() );
      } else if ( request.equals( "sync:" ) ) {
         out.write( "OKAY".getBytes() );
         // Nothing is sent: a push stops at its missing local file and closes the sync.
         s.setSoTimeout( 2000 );
         for ( int i = 0; i < 65536 && in.read() >= 0; i++ )
            ;
      } else {
         out.write( "FAIL".getBytes() );
         out.write( hex( "unsupported" ) );
      }
      s.close();
   }

   /** The adb program that ddmlib runs first ("adb version", "adb start-server"): a shell script. */
   public static File adbProgram() throws IOException {
      File adb = new File( Files.createTempDirectory( "adb" ).toFile(), "adb" );
      Files.write( adb.toPath(), "#!/bin/sh\necho 'Android Debug Bridge version 1.0.41'\n".getBytes() );
      adb.setExecutable( true );
      adb.deleteOnExit();
      adb.getParentFile().deleteOnExit();
      return adb;
   }

   /** Listens on 127.0.0.1 until the returned socket is closed. */
   public static ServerSocket start( Handler handler ) throws IOException {
      ServerSocket server = new ServerSocket( 0, 5, InetAddress.getLoopbackAddress() );
      Thread t = new Thread( () -> {
         while ( true ) {
            try {
               Socket s = server.accept();
               Thread c = new Thread( () -> {
                  try {
                     handler.answer( s );
                  } catch ( Exception e ) {
                     // the client went away
                  }
               } );
               c.setDaemon( true );
               c.start();
            } catch ( IOException e ) {
               return;
            }
         }
      } );
      t.setDaemon( true );
      t.start();
      return server;
   }

   /**
    * An adb server that answers SERIAL, and the agent's adb bridge on it: Headless.main's steps up
    * to the licence holder, then DeviceManager and the Android init thread's DeviceBridgeManager,
    * with the given adb program.
    */
   public static ServerSocket startBridge( File adb, String... args ) throws IOException {
      ServerSocket server = start( LoopbackAdbServer::answer );
      System.setProperty( "ANDROID_ADB_SERVER_PORT", String.valueOf( server.getLocalPort() ) );
      ProductConfig.macGridMode = true;
      Headless.parseArgs( args );
      Headless.ensureAppProperties( new Object() );
      LicenseBase.getInstance();
      StudioConfiguration.getInstance2().putOverride( "adb.path", adb.getAbsolutePath() );
      DeviceManager.getInstance();
      DeviceBridgeManager.getInstance();
      return server;
   }

   public static void stopBridge( ServerSocket server ) throws IOException {
      System.clearProperty( "ANDROID_ADB_SERVER_PORT" );
      for ( DeviceBridge bridge : DeviceBridgeManager.getBridges() )
         bridge.disconnectBridge();
      server.close();
   }
}
