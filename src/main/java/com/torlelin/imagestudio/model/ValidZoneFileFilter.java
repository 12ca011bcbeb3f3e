/*
 * Accepts .xml names in any case that ImageZone.isDomainFile confirms; the name check runs first,
 * so other files are never examined.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.ImageZone;

import java.io.File;
import java.io.FilenameFilter;

final class ValidZoneFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith(".xml") && ImageZone.isDomainFile(new File(dir, name));
    }
}
