package com.torlelin.device.ios.profile;

import com.torlelin.device.AppPaths;
import com.torlelin.device.DeviceBase;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.instrumentation.ios.CommandResult;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Keeps the provisioning profiles and signing keys of this (macOS) machine: each profile in its
 * own folder, named by its UUID, under the profiles folder, and each p12 key in the login
 * keychain, where codesign finds it. A device gets the profile that an application embeds along
 * with the application.
 */
public class ProfileInstaller {
   private static final Logger _log = Logger.getLogger( ProfileInstaller.class );
   private static final String PROFILE_EXTENSION = ".mobileprovision";
   private static final String EMBEDDED_PROFILE = "embedded" + PROFILE_EXTENSION;
   /** A line of "security find-identity": index, SHA-1 of the certificate, quoted name. */
   private static final Pattern IDENTITY = Pattern.compile( "^\\s*\\d+\\)\\s+([0-9A-Fa-f]{40})\\s+\"(.*)\"" );

   public static void prepare() {
      AppPaths.getProfilesDir().mkdirs();
   }

   /**
    * Stores the profile in its UUID folder and imports the p12 key (when given) into the login
    * keychain.
    */
   public static void install( File profileFile, File certFile, String password ) {
      DeviceProfile profile = new DeviceProfile( profileFile );
      File dir = new File( AppPaths.getProfilesDir(), profile.getUdid() );
      try {
         FileUtils.copyFile( profileFile, new File( dir, profile.getUdid() + PROFILE_EXTENSION ) );
      } catch ( IOException e ) {
         throw new InternalException( e, "Could not store provisioning profile " + profileFile, InternalException.INTERNAL_ERROR );
      }
      if ( certFile != null ) {
         CommandResult res = IosInstrumentation.runProcess( dir, 30000, "security", "import", certFile.getAbsolutePath(), "-P",
               password == null ? "" : password, "-T", "/usr/bin/codesign" );
         _log.info( "Importing signing key " + certFile + ": " + res.result );
      }
      _log.info( "Installed provisioning profile " + profile.getUdid() + " (" + profile.getName() + ")" );
   }

   /**
    * Stores the profile at the path (a provisioning profile, or an application that embeds one),
    * with the signing key that its folder holds, if any, opened by the password.
    */
   public static void install( String path, String password ) {
      File profileFile = path.endsWith( PROFILE_EXTENSION ) ? new File( path ) : extractEmbeddedProfile( new File( path ) );
      if ( profileFile == null ) {
         _log.warn( "No provisioning profile in " + path );
         return;
      }
      install( profileFile, null, password );
   }

   /**
    * Readies the profile that the application embeds for the device; the device receives it when
    * the application is installed.
    */
   public static void installProfile( String appPath, String serialNumber ) {
      install( appPath, null );
      _log.info( "Profile of " + appPath + " is ready for device " + serialNumber );
   }

   public static void assignToDevice( String appPath, DeviceBase device ) {
      installProfile( appPath, device.getSerialNumber() );
   }

   public static void registerInstrumentedIpa( String ipaPath, String serialNumber ) {
      installProfile( ipaPath, serialNumber );
   }

   /**
    * Whether the profile that the application embeds lets the device run it: it lists the device,
    * or provisions all devices.
    */
   public static boolean canInstallOnDevice( String appPath, DeviceInfo deviceInfo ) {
      File profileFile = extractEmbeddedProfile( new File( appPath ) );
      if ( profileFile == null ) {
         return false;
      }
      DeviceProfile profile = new DeviceProfile( profileFile );
      return profile.hasNoDevices() || profile.containsDevice( deviceInfo.getSerialNumber() );
   }

   /**
    * The profiles stored on this machine, each with its file; with usableOnly, only those that
    * can sign for development.
    */
   public static Map<DeviceProfile, File> loadProfiles( boolean usableOnly ) {
      Map<DeviceProfile, File> profiles = new LinkedHashMap<>();
      File[] dirs = AppPaths.getProfilesDir().listFiles( File::isDirectory );
      for ( File dir : dirs == null ? new File[ 0 ] : dirs ) {
         File[] files = dir.listFiles( ( d, name ) -> name.endsWith( PROFILE_EXTENSION ) );
         for ( File file : files == null ? new File[ 0 ] : files ) {
            try {
               DeviceProfile profile = new DeviceProfile( file );
               if ( !usableOnly || profile.isUsable() ) {
                  profiles.put( profile, file );
               }
            } catch ( RuntimeException e ) {
               _log.warn( "Could not read provisioning profile " + file, e );
            }
         }
      }
      return profiles;
   }

   /**
    * The SHA-1 of each code signing identity in the keychain whose certificate the profile names;
    * with validOnly, only identities the keychain reports as valid.
    */
   public static String[] getSigningIdentities( boolean validOnly, File profileFile ) {
      List<String> profileCertificates = new ArrayList<>();
      for ( String certificate : new DeviceProfile( profileFile ).getCertificateNames() ) {
         profileCertificates.add( sha1( Base64.getMimeDecoder().decode( certificate ) ) );
      }
      CommandResult res = validOnly
            ? IosInstrumentation.runProcess( null, 30000, "security", "find-identity", "-v", "-p", "codesigning" )
            : IosInstrumentation.runProcess( null, 30000, "security", "find-identity", "-p", "codesigning" );
      List<String> identities = new ArrayList<>();
      for ( String line : res.result.split( "\n" ) ) {
         Matcher m = IDENTITY.matcher( line );
         if ( m.find() && profileCertificates.contains( m.group( 1 ).toUpperCase() ) && !identities.contains( m.group( 1 ) ) ) {
            identities.add( m.group( 1 ) );
         }
      }
      return identities.toArray( new String[ 0 ] );
   }

   private static String sha1( byte[] data ) {
      try {
         StringBuilder hex = new StringBuilder();
         for ( byte b : MessageDigest.getInstance( "SHA-1" ).digest( data ) ) {
            hex.append( String.format( "%02X", b ) );
         }
         return hex.toString();
      } catch ( Exception e ) {
         throw new IllegalStateException( e );
      }
   }

   /** The embedded profile of the application (an .ipa) copied to a temporary file, or null. */
   private static File extractEmbeddedProfile( File appFile ) {
      try ( ZipFile zip = new ZipFile( appFile ) ) {
         Enumeration<? extends ZipEntry> entries = zip.entries();
         while ( entries.hasMoreElements() ) {
            ZipEntry entry = entries.nextElement();
            if ( entry.getName().endsWith( ".app/" + EMBEDDED_PROFILE ) ) {
               File file = File.createTempFile( "embedded", PROFILE_EXTENSION );
               file.deleteOnExit();
               try ( InputStream in = zip.getInputStream( entry ) ) {
                  FileUtils.copyInputStreamToFile( in, file );
               }
               return file;
            }
         }
      } catch ( IOException e ) {
         _log.warn( "Could not read " + appFile, e );
      }
      return null;
   }
}
