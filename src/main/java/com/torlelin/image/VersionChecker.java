/*
 * Reports a DOM element as version-missing when its version attribute is absent or empty.
 */
package com.torlelin.image;

import org.w3c.dom.Element;

public class VersionChecker {

    public static boolean isVersionMissing(Element root) {
        String version = root.getAttribute("version");
        return version == null || version.isEmpty();
    }

}
