package com.torlelin.device.ios.profile;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the IPA files of a profile directory; cleanupProfileFiles logs the ones left after the
 * copies of reference files were deleted.
 */
class ConsoleProgressListener implements FilenameFilter {
    final ProvisioningProfileManager owner;

    ConsoleProgressListener(ProvisioningProfileManager owner) {
        this.owner = owner;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith(".ipa");
    }
}
