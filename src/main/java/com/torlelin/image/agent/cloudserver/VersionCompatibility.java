/*
 * Decides whether a product version works with a cloud server version, using a fixed table that
 * maps each product major.minor to an inclusive range of server versions. Both versions are cut to
 * major.minor first, so patch parts are ignored. Product versions missing from the table count as
 * compatible, and so does any failure during the check. showIncompatibilityError builds the
 * user-facing error and names the allowed range.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.config.ProductConfig;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.ReporterFacade;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class VersionCompatibility {
    static Logger log = Log4jConfig.getLogger( VersionCompatibility.class );
    /**
     * Product major.minor mapped to the accepted server range; for example "7.3" accepts server
     * 3.3 or later, while "7.2" accepts only 3.2.
     */
    private static HashMap<String, VersionRange> versionRules = new HashMap<String, VersionRange>();

    static {
        //seetest version : CS version Range
        versionRules.put( "7.2", new VersionRange( "3.2", "3.2" ) );
        // Ranges built with one argument have no upper bound.
        versionRules.put( "7.3", new VersionRange( "3.3" ) );
        versionRules.put( "7.4", new VersionRange( "3.4" ) );
        versionRules.put( "7.5", new VersionRange( "3.4" ) );
        versionRules.put( "7.6", new VersionRange( "3.4" ) );
        versionRules.put( "7.7", new VersionRange( "3.4" ) );
        versionRules.put( "7.8", new VersionRange( "7.8" ) );
        versionRules.put( "7.9", new VersionRange( "7.8" ) );
    }

    /**
     * The lookup uses the normalized product version, but the message shows the raw strings. There
     * is no catch here, so a version without a dot throws out of this method.
     */
    public static void showIncompatibilityError( String seetestVersion, String cloudServerVersion ) {
        String normalizedVersion = normalizeVersion( seetestVersion );
        String message = buildCompatibilityMessage( seetestVersion, cloudServerVersion );
        VersionRange versionRange = versionRules.get( normalizedVersion );
        if ( versionRange == null ) {
            // Reached for product versions absent from the table, even though isCompatible treats
            // those as compatible.
            message += "Please update SeeTest to a compatible version";
        } else if ( versionRange.getMaxVersion() == null ) {
            message += "Cloud Server version should be at least: " + versionRange.getMinVersion();
        } else {
            message += "Cloud Server version should be between: " + versionRange.getMinVersion() + " and " + versionRange.getMaxVersion();
        }
        ReporterFacade.reportError( message, "Version Compatibility" );
    }

    private static String buildCompatibilityMessage( String seetestVersion, String cloudServerVersion ) {
        return "Cloud Server version is not compatible." + System.getProperty( "line.separator" ) + ProductConfig.pname
                + " version: " + seetestVersion + " Cloud Server version: " + cloudServerVersion + System.getProperty( "line.separator" );
    }

    /**
     * For example, "7.4.1" and "3.5.0" become "7.4" and "3.5"; the 7.4 range has minimum 3.4 and
     * no maximum, and 305 >= 304, so the result is true.
     */
    public static boolean isCompatible( String seetestVersion, String cloudServerVersion ) {
        try {
            seetestVersion = normalizeVersion( seetestVersion );
            cloudServerVersion = normalizeVersion( cloudServerVersion );
            VersionRange versionRange = versionRules.get( seetestVersion );
            if ( versionRange == null ) {
                return true;
            }
            return versionRange.isInRange( cloudServerVersion );

        } catch ( Exception e ) {
            //case of error from version compatibility feature - show nothing to the user
            log.warn( "Cannot check version compatibility" );
            // normalizeVersion throws on null or on a version with no dot, and that case also ends
            // here as compatible.
            return true;
        }
    }

    /**
     * Is Version In Range (inclusive)
     */
    public static boolean isVersionInRange( String version, String minVersion, String maxVersion ) {
        // Both ends are inclusive, and a null maxVersion means no upper limit.
        return new VersionRange( minVersion, maxVersion ).isInRange( version );
    }

    /**
     * Keeps the first two dot-separated parts, trimmed, so "7.4.2" gives "7.4"; input with no dot
     * throws ArrayIndexOutOfBoundsException.
     */
    private static String normalizeVersion( String seetestVersion ) {
        String major = seetestVersion.split( "\\." )[ 0 ].trim();
        String minor = seetestVersion.split( "\\." )[ 1 ].trim();
        return major + "." + minor;
    }

}
