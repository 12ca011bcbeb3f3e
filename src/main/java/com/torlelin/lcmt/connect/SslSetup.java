/*
 * Builds a TLS context whose server trust check goes through TrustedHostTrustManager wrapped
 * around the platform's default X.509 trust manager, plus a hostname verifier that matches the
 * requested host against the peer's leaf certificate. installDefaults installs both JVM-wide, so
 * later SSLContext.getDefault callers and every HttpsURLConnection use them. Name matching tries
 * subject alternative names first, then the subject CN, then a single-label wildcard rule.
 */
package com.torlelin.lcmt.connect;

import com.torlelin.lcmt.jira.JiraConnector;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;

public class SslSetup {

	private static final String TRUSTED_HOST_PREFIX = "TrustedHost.";
	private static final Logger log = Logger.getLogger(JiraConnector.class);
	
	/**
	 * type is the protocol name given to SSLContext.getInstance. Initialising the factory with a
	 * null KeyStore loads the platform's default trust store, and the first X509TrustManager it
	 * yields becomes the delegate.
	 */
	public static SSLContext createSslContext(String type) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
		TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustFactory.init((KeyStore) null);
		X509TrustManager x509TrustManager = null;
		for (TrustManager trustManager : trustFactory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				x509TrustManager = (X509TrustManager) trustManager;
				break;
			}
		}
		TrustManager[] tm = new X509TrustManager[] { new TrustedHostTrustManager(x509TrustManager) };
		SSLContext sslContext = null;
		sslContext = SSLContext.getInstance(type);
		// Null key managers mean no client certificate is offered, and a null SecureRandom uses
		// the default source.
		sslContext.init(null, tm, null);
		return sslContext;
	}

	// Matches the host against the certificate's subject alternative names, or its CN when it has no DNS names,
	// allowing a leading wildcard label.
	public static HostnameVerifier hostnameVerifier() {
		// Any failure reading the peer chain, such as an unverified peer, yields false instead of
		// an exception.
		return (hostname, sslSession) -> {
			X509Certificate cert;
			try {
				Certificate[] chain = sslSession.getPeerCertificates();
				if (chain == null || chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
					return false;
				}
				cert = (X509Certificate) chain[0];
			} catch (Exception e) {
				return false;
			}
			return hostname != null && matchesCertificate(hostname, cert);
		};
	}

	/**
	 * Each alternative name is a [tag, value] list: tag 2 is a DNS name and goes through
	 * matchesName, while tag 7 is an IP address compared exactly, ignoring case.
	 */
	private static boolean matchesCertificate(String hostname, X509Certificate cert) {
		boolean hasDnsNames = false;
		try {
			Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
			if (altNames != null) {
				for (List<?> entry : altNames) {
					if (entry == null || entry.size() < 2 || !(entry.get(1) instanceof String)) {
						continue;
					}
					String value = (String) entry.get(1);
					if (Integer.valueOf(2).equals(entry.get(0))) {
						hasDnsNames = true;
						if (matchesName(hostname, value)) {
							return true;
						}
					} else if (Integer.valueOf(7).equals(entry.get(0)) && hostname.equalsIgnoreCase(value)) {
						return true;
					}
				}
			}
		} catch (CertificateParsingException e) {
			return false;
		}
		// Once any DNS name is present, the CN is never consulted, even if no DNS name matched.
		if (hasDnsNames) {
			return false;
		}
		String commonName = null;
		try {
			LdapName name = new LdapName(cert.getSubjectX500Principal().getName(X500Principal.RFC2253));
			// getRdns lists RDNs right to left, so the CN kept is the leftmost one in the RFC 2253
			// string.
			for (Rdn rdn : name.getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType()) && rdn.getValue() instanceof String) {
					commonName = (String) rdn.getValue();
				}
			}
		} catch (InvalidNameException e) {
			return false;
		}
		return commonName != null && matchesName(hostname, commonName);
	}

	/**
	 * Pattern "*.example.com" gives suffix ".example.com". Host "api.example.com" leaves label
	 * "api" and matches, "a.b.example.com" leaves "a.b" and fails, and "*.com" fails because its
	 * suffix has no second dot.
	 */
	private static boolean matchesName(String hostname, String pattern) {
		String host = hostname.toLowerCase(Locale.ROOT);
		String name = pattern.toLowerCase(Locale.ROOT);
		if (!name.startsWith("*.")) {
			return !name.contains("*") && host.equals(name);
		}
		String suffix = name.substring(1);
		if (suffix.contains("*") || suffix.indexOf('.', 1) < 0 || !host.endsWith(suffix)) {
			return false;
		}
		String label = host.substring(0, host.length() - suffix.length());
		return !label.isEmpty() && label.indexOf('.') < 0;
	}

	/**
	 * If building the context throws, neither default is installed and only the message is logged.
	 */
	public static void installDefaults() {
		try {
			SSLContext.setDefault(SslSetup.createSslContext("SSL"));
			HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

}
