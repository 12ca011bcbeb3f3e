/*
 * X509 trust manager whose client and server checks return without throwing for any chain, and
 * whose accepted-issuer list is null.
 */
package com.torlelin.licenseutil;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class TrustAllManager implements X509TrustManager {
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certs, String authType) {
		// do nothing
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certs, String authType) {
		// do nothing
	}
}
