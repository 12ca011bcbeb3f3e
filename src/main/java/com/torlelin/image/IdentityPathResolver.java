/*
 * Converts locators by returning the target argument unchanged, ignoring the source, the option
 * flag and the stored owner.
 */
package com.torlelin.image;

import com.torlelin.image.xpath.LocatorConverter;

class IdentityPathResolver implements LocatorConverter {
    final WindowsDesktopDevice owner;

    IdentityPathResolver(WindowsDesktopDevice owner) {
        this.owner = owner;
    }

    @Override
    public String convert(String source, String target, boolean option) {
        return target;
    }

}
