/*
 * Hostname verifier that accepts a session only when the hostname exactly equals,
 * case-sensitively, the single host it was built with; the session itself is not examined.
 */
package com.torlelin.image.agent.cloudserver;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class ExpectedHostVerifier implements HostnameVerifier {
	final String expectedHost;
	final TruststoreConfigurer outer;

	ExpectedHostVerifier(TruststoreConfigurer outer, String expectedHost) {
		this.outer = outer;
		this.expectedHost = expectedHost;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return expectedHost.equals(hostname);
	}
}
