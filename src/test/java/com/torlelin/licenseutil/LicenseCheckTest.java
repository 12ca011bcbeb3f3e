package com.torlelin.licenseutil;

import static org.junit.Assert.assertNotEquals;

import com.torlelin.Headless;
import com.torlelin.config.ProductConfig;

import org.junit.Test;

/**
 * The licence check at start: with no licence on this machine the check must not pass, so the
 * agent stops behind it.
 */
public class LicenseCheckTest {

   @Test
   public void noLicenceDoesNotPass() {
      // The start order of Headless.main: flags and arguments, app properties, then the licence.
      ProductConfig.macGridMode = true;
      Headless.parseArgs( new String[] { "-port=8889" } );
      Headless.ensureAppProperties( new Object() );
      assertNotEquals( LicenseCheckResult.OK, LicenseBase.getInstance().checkLicense( false ) );
   }
}
