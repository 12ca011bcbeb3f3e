package com.torlelin.cloudserver.api;

/**
 * The cloud server's answer to a licence check of this client.
 */
public enum CloudServerLicenseInfo {
   LICENSE_ACCESS_ALLOWED,
   LICENSE_ACCESS_DENIED_MANY_CLIENTS,
   LICENSE_ACCESS_NONADMIN_WITHOUT_ADMIN_PACKAGE,
   LICENSE_ACCESS_DENIED_INCOMPATIBLE_VERSION,
   LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE,
   LICENSE_ACCESS_FORCE_LOGOUT
}
