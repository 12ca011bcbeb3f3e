// Stand-in for the licence library's status enum (library not served): the values the code uses.
package net.padlocksoftware.license;

public enum LicenseStatus {
   Valid,
   Expired,
   Invalid
}
