/*
 * XML format selectors, one requesting a host fingerprint and one requesting update information.
 */
package com.torlelin.License;

public class HaspFormats {
	public static final String HOST_FINGERPRINT_FORMAT  = "<haspformat format=\"host_fingerprint\"/>";
	public static final String UPDATE_INFO_FORMAT = "<haspformat format=\"updateinfo\"/>";
}
