/*
 * Accepts an SSL host only if its name appears as a substring of the stored file path and the
 * standard Apache hostname check also passes.
 */
package com.torlelin.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

final class FilePathHostnameVerifier implements HostnameVerifier {
    private static final HostnameVerifier DEFAULT_VERIFIER = new DefaultHostnameVerifier();
    final String filePath;
    FilePathHostnameVerifier (String filePath) {
        this.filePath = filePath;
    }
    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        // The substring test runs first, so a host missing from the path is rejected without
        // certificate checks.
        return filePath.contains(hostname) && DEFAULT_VERIFIER.verify(hostname, sslSession);
    }
}
