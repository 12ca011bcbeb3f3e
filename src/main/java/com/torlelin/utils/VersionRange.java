/*
 * Checks a version string against an inclusive minimum and an optional maximum by turning the
 * first two dot-separated parts into major*100+minor, so 4.12 becomes 412. Text that cannot be
 * converted logs a warning and counts as -1. With a null max the range has no upper bound.
 */
package com.torlelin.utils;

class VersionRange {
  private String min;
  private String max;


  public VersionRange(String min, String max) {
    this.min = min;
    this.max = max;
  }

  public VersionRange(String min) {
    this(min, null);
  }

  public int getMinNumber() {
    return toNumber(min);
  }

  public String getMax() {
    return max;
  }

  public int getMaxNumber() {
    return toNumber(max);
  }

  public boolean isSatisfiedBy(String version) {
    int curVerNumber = toNumber(version);
    if (getMax() == null) {
      return curVerNumber >= getMinNumber();
    } else {
      return curVerNumber >= getMinNumber() && curVerNumber <= getMaxNumber();
    }
  }

  private int toNumber(String ver) {
    try {
      String[] split = ver.split("\\.");
      String major = split[0].trim();
      String minor = split[1].trim();
      int majVer = Integer.parseInt(major);
      int minVer = Integer.parseInt(minor);
      return 100 * majVer + minVer;
    } catch (Exception e) {
      VersionUtils.log.warn("Cannot convert version to number: " + ver, e);
      return -1;
    }
  }
}
