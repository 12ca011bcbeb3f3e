/*
 * Version helpers built on VersionRange, which compares only major and minor parts, plus a regex
 * parser for up to four numeric components.
 */
package com.torlelin.utils;

import com.torlelin.image.agent.InternalException;

import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class VersionUtils {
  static Logger log = Logger.getLogger(VersionUtils.class);
  private static final CachedPattern versionPattern = CachedPattern.of("^(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:\\.(\\d+))?.*$");

  /**
   * Both sides are cut to major.minor first; any failure, such as a version with no dot, logs a
   * warning and answers true.
   */
  public static boolean isVersionAtLeast(String curVersion, String minimalVersion) {
    try {
      String version = VersionUtils.normalizeVersion(curVersion);
      String min = VersionUtils.normalizeVersion(minimalVersion);
      VersionRange range = new VersionRange(min);
      return range.isSatisfiedBy(version);
    } catch (Exception e) {
      log.warn("Cannot check if version: " + curVersion + " is greater or equal to version: " + minimalVersion, e);
      return true;
    }
  }

  public static boolean isVersionInRange(String version, String min, String max) {
    return new VersionRange(min, max).isSatisfiedBy(version);
  }

  public static String normalizeVersion(String curVersion) {
    String[] split = curVersion.split("\\.");
    String major = split[0].trim();
    String minor = split[1].trim();

    // Versions ending in debug or 999 are treated as leading up to the next release. For example,
    // 4.3.debug becomes 4.4, while 4.8.999 and 4.9.debug become 5.0; a minor above 9 is left
    // unchanged.
    if (curVersion.endsWith("debug") || curVersion.endsWith("999")) {
      try {
        int majVer = Integer.parseInt(major);
        int minVer = Integer.parseInt(minor.replaceFirst("debug$", "").trim());
        if (minVer < 9) {
          minVer++;
        }
        if (minVer == 9) {
          majVer++;
          minVer = 0;
        }

        return "" + majVer + "." + minVer;


      } catch (Exception e) {
        log.warn("Cannot convert trunk version", e);
      }

    }

    return major + "." + minor;
  }


  public static int[] parseVersionParts(String cleanVersion) {
    Matcher matcher = versionPattern.matcher(cleanVersion);
    if (matcher.matches()) {
      int[] versionParts = new int[4];
      // The loop stops at the first missing group, so unmatched trailing parts stay 0 and 2.5-beta
      // gives [2, 5, 0, 0]. Input that does not start with a digit throws InternalException.
      for (int j = 1; j <= matcher.groupCount() && matcher.group(j) != null; j++) {
        versionParts[j - 1] = Integer.parseInt(matcher.group(j));
      }
      return versionParts;
    } else {
      throw new InternalException(null, "Cannot resolve given version string to integers: " + cleanVersion, InternalException.INTERNAL_ERROR);
    }
  }

}
