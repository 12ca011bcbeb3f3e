package com.torlelin.device.ios.profile;

import java.io.File;
import java.io.FileFilter;

/**
 * Selects the reference files (plain files, no folders) whose copies are cleaned out of the
 * provisioning profile folder.
 */
class IosProductInfo implements FileFilter {

    IosProductInfo(ProvisioningProfileManager manager) {
    }

    @Override
    public boolean accept(File file) {
        return file.isFile();
    }
}
