/*
 * Contract for turning a locator string into a platform-specific form.
 */
package com.torlelin.image.xpath;

public interface LocatorConverter {

    String convert(String platformName, String locator, boolean allowInvisible);

}
