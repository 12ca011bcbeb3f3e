/*
 * Holds an inclusive range of major.minor versions, in which a null maximum means no upper bound.
 * A version is tested by turning it into the number major*100+minor.
 */
package com.torlelin.image.agent.cloudserver;

class VersionRange {
    private String minVersion;
    private String maxVersion;

    public VersionRange( String minVersion, String maxVersion ) {
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public VersionRange( String minVersion ) {
        this( minVersion, null );
    }

    public int getMinVersionNumber() {
        return toVersionNumber( minVersion );
    }

    public String getMaxVersion() {
        return maxVersion;
    }

    public int getMaxVersionNumber() {
        return toVersionNumber( maxVersion );
    }

    /**
     * For example, with range 3.2 to 3.4, version "3.3" becomes 303, which lies between 302 and
     * 304, so the result is true.
     */
    public boolean isInRange( String version ) {
        int versionNumber = toVersionNumber( version );

        if ( getMaxVersion() == null ) {
            return versionNumber >= getMinVersionNumber();
        } else {
            return versionNumber >= getMinVersionNumber() && versionNumber <= getMaxVersionNumber();
        }
    }

    /**
     * Any parse failure, such as null, no dot or a non-numeric part, is logged and gives -1. That
     * value fails every range whose minimum parses.
     */
    private int toVersionNumber( String seetestVersion ) {
        try {
            String major = seetestVersion.split( "\\." )[ 0 ].trim();
            String minor = seetestVersion.split( "\\." )[ 1 ].trim();

            return Integer.parseInt( major ) * 100 + Integer.parseInt( minor );
        } catch ( Exception e ) {
            VersionCompatibility.log.warn( "Cannot convert version to number: " + seetestVersion, e );
            return -1;
        }
    }
}
