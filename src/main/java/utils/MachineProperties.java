package utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Properties of the machine this program runs on.
 */
public final class MachineProperties
{
   private static final Pattern UUID_PATTERN = Pattern.compile( "[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}" );
   private static volatile String machineUUID;

   private MachineProperties()
   {
   }

   /**
    * The hardware UUID of this machine on macOS, the systemd machine id on Linux, the system UUID
    * on Windows; when none can be read, a UUID derived from the host name. The same on every call.
    */
   public static String getMachineUUID()
   {
      if ( machineUUID == null ) {
         machineUUID = readMachineUUID();
      }
      return machineUUID;
   }

   private static String readMachineUUID()
   {
      String os = System.getProperty( "os.name", "" ).toLowerCase();
      try {
         if ( os.contains( "mac" ) ) {
            String found = findUUID( "ioreg", "-rd1", "-c", "IOPlatformExpertDevice" );
            if ( found != null ) {
               return found;
            }
         } else if ( os.contains( "win" ) ) {
            String found = findUUID( "wmic", "csproduct", "get", "UUID" );
            if ( found != null ) {
               return found;
            }
         } else {
            for ( String file : new String[] { "/etc/machine-id", "/var/lib/dbus/machine-id" } ) {
               Path path = Paths.get( file );
               if ( Files.isReadable( path ) ) {
                  String id = new String( Files.readAllBytes( path ), StandardCharsets.US_ASCII ).trim();
                  if ( id.matches( "[0-9a-fA-F]{32}" ) ) {
                     return ( id.substring( 0, 8 ) + "-" + id.substring( 8, 12 ) + "-" + id.substring( 12, 16 ) + "-"
                           + id.substring( 16, 20 ) + "-" + id.substring( 20 ) ).toUpperCase();
                  }
               }
            }
         }
      } catch ( Exception e ) {
         // falls back to the host name below
      }
      String host;
      try {
         host = InetAddress.getLocalHost().getHostName();
      } catch ( Exception e ) {
         host = "localhost";
      }
      return UUID.nameUUIDFromBytes( host.getBytes( StandardCharsets.UTF_8 ) ).toString().toUpperCase();
   }

   private static String findUUID( String... command ) throws Exception
   {
      Process process = new ProcessBuilder( command ).redirectErrorStream( true ).start();
      try ( BufferedReader reader = new BufferedReader( new InputStreamReader( process.getInputStream(), StandardCharsets.UTF_8 ) ) ) {
         String line;
         while ( ( line = reader.readLine() ) != null ) {
            Matcher m = UUID_PATTERN.matcher( line );
            if ( m.find() ) {
               return m.group().toUpperCase();
            }
         }
      } finally {
         process.destroy();
      }
      return null;
   }
}
