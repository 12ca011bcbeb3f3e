/*
 * Implements X509TrustManager by sending every call to the JVM's default X509 trust manager, which
 * is loaded once per instance when it is created. Certificate checks and the accepted-issuer list
 * therefore follow the platform's default trust store.
 */
package com.torlelin.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

/**
 * Version of X509TrustManager that checks certificates against the platform's default trust store.
 */
final class TrustAllManager implements X509TrustManager {
	private final X509TrustManager defaultTrustManager = loadDefaultTrustManager();

	/**
	 * A TrustManagerFactory initialized with a null KeyStore uses the default trust store. The
	 * first X509TrustManager found is returned; a factory error or having none throws
	 * IllegalStateException.
	 */
	private static X509TrustManager loadDefaultTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					return (X509TrustManager) trustManager;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot initialize the default trust manager", e);
		}
		throw new IllegalStateException("No default X509TrustManager available");
	}
	@Override
	public java.security.cert.X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
	@Override
	@SneakyThrows
	public void checkClientTrusted(X509Certificate[] certs, String authType) {
		// A rejected client chain throws CertificateException from the delegate to the caller.
		defaultTrustManager.checkClientTrusted(certs, authType);
	}
	@Override
	@SneakyThrows
	public void checkServerTrusted(X509Certificate[] certs, String authType) {
		// Server chains are validated the same way, so untrusted servers are refused.
		defaultTrustManager.checkServerTrusted(certs, authType);
	}
}
