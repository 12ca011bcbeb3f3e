/*
 * Hostname verifier that passes each host name and SSL session to the default HttpsURLConnection
 * verifier and returns its verdict, holding a reference to a LicenseActivator.
 */
package com.torlelin.licenseutil;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class AcceptAllHostnameVerifier implements HostnameVerifier {
	final LicenseActivator parent;

	AcceptAllHostnameVerifier(LicenseActivator parent) {
		this.parent = parent;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}
