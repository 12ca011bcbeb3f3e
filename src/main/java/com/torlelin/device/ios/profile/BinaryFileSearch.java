package com.torlelin.device.ios.profile;

import java.io.File;
import java.io.FileFilter;

/**
 * Selects the application binaries (IPA files) of a profile directory, which cleanupProfileFiles
 * compares with the reference files.
 */
class BinaryFileSearch implements FileFilter {
   final ProvisioningProfileManager owner;

   BinaryFileSearch( ProvisioningProfileManager owner ) {
      this.owner = owner;
   }

   @Override
   public boolean accept( File file ) {
      return file.isFile() && file.getName().toLowerCase().endsWith( ".ipa" );
   }
}
