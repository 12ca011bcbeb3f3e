/*
 * Reasons a connection can fail; CloudServerConnectionInfo.getErrorMessage turns each into text
 * for the user.
 */
package com.torlelin.image.agent.cloudserver;

public enum CloudServerError {
    BAD_CREDENTIALS,
    ACCOUNT_LOCKED,
    ACCOUNT_EXPIRED,
    ACCOUNT_TEMPORARY,
    CLOUD_SERVER_NOT_DEFINED,
    GENERAL_FAILURE,
    NOT_ASSIGNED_TO_PROJECT,
    SECURITY_EXCEPTION,
    ACCOUNT_NEEDS_ADMIN_PACKAGE
}
