package com.torlelin.licenseutil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.torlelin.Headless;
import com.torlelin.config.ProductConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence check at start: with no licence on this machine the check must not pass, so the
 * agent stops behind it.
 */
public class LicenseCheckTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void noLicenceDoesNotPass() {
      // The start order of Headless.main: flags and arguments, app properties, then the licence.
      ProductConfig.macGridMode = true;
      Headless.parseArgs( new String[] { "-port=8889" } );
      Headless.ensureAppProperties( new Object() );
      assertNotEquals( LicenseCheckResult.OK, LicenseBase.getInstance().checkLicense( false ) );
   }

   /**
    * Headless.main itself, in its own JVM since the refused licence ends the process: a trust
    * store that the given password does not open is only warned about, and the start goes on to
    * the licence check. It starts in a working folder of its own, so the log settings another test
    * wrote there (console threshold) don't hide its messages.
    */
   @Test
   public void wrongTrustStorePasswordWarnsAndStartGoesOn() throws Exception {
      File trustStore = folder.newFile( "trust.p12" );
      KeyStore store = KeyStore.getInstance( KeyStore.getDefaultType() );
      store.load( null, null );
      try ( OutputStream out = new FileOutputStream( trustStore ) ) {
         store.store( out, "right".toCharArray() );
      }
      File output = folder.newFile( "start.log" );
      Process process = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-Djava.awt.headless=true", "-Dsun.arch.data.model=32",
            "-Duser.home=" + System.getProperty( "user.home" ), "-cp", System.getProperty( "java.class.path" ), Headless.class.getName(), "-port=8889",
            "-app", "truststore.path=" + trustStore.getAbsolutePath(), "-app", "truststore.password=wrong" ).directory( folder.newFolder( "work" ) ).redirectErrorStream( true ).redirectOutput( output ).start();
      if ( !process.waitFor( 60, TimeUnit.SECONDS ) )
         process.destroyForcibly();

      String log = new String( Files.readAllBytes( output.toPath() ), StandardCharsets.UTF_8 );
      assertTrue( log, log.contains( "Could not setup trust store" ) && log.contains( "License is not valid" ) );
      assertFalse( log, log.contains( "Headless._log" ) );
   }
}
