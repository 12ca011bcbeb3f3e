/*
 * Turns an iOS version string into a double by keeping the digits and only the first dot, so that
 * versions can be compared as numbers. Every failure, including null input, yields 0 instead of an
 * exception.
 */
package com.torlelin.device.ios;

import com.torlelin.image.agent.InternalException;

import org.apache.log4j.Logger;

public class IosVersionParser {

    private static Logger _log = Logger.getLogger(IosVersionParser.class);

    public static double parseVersion(String versionString) {
        if (versionString == null) {
            _log.debug("Failed to parse the iOS version number, version is null, will return 0");
            return 0;
        }

        try {
            StringBuilder versionNumberStrBuilder = new StringBuilder();
            final char[] chars = versionString.toCharArray();
            //can include more than one dot
            boolean dotSeen = false;

            // Later dots are dropped but their digits are kept, so 10.3.1 becomes 10.31 and 9
            // becomes 9.0.
            for (char c : chars) {
                if (c != '.') {
                    if (Character.isDigit(c)) {
                        versionNumberStrBuilder.append(c);
                    } else {
                        // Any other character, such as a letter, throws here. The exception is
                        // caught below and the result is 0.
                        throw new InternalException(null, "iOS version number " + versionString + " must contain only dots and digits", InternalException.INTERNAL_ERROR);
                    }
                } else if (!dotSeen) {
                    dotSeen = true;
                    versionNumberStrBuilder.append(c);
                }
            }

            return Double.parseDouble(versionNumberStrBuilder.toString());
        } catch (Exception e) {
            _log.error("Failed to parse the iOS version number (" + versionString + "), will return 0", e);
            return 0;
        }
    }

}
