/*
 * The wrapped trust manager checks server chains first. Only when it rejects one is the leaf's CN
 * looked up as a "TrustedHost." property, where "true" accepts the chain. Otherwise the question
 * goes to ReporterFacade.matchesFilter: a true result stores the property, so later chains with
 * that CN pass, and a false result rethrows the original exception.
 */
package com.torlelin.lcmt.connect;

import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.ReporterFacade;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// Delegates to the default trust manager; untrusted hosts may be accepted by the user and are remembered.
final class TrustedHostTrustManager implements X509TrustManager {
	final X509TrustManager delegate;

	TrustedHostTrustManager(X509TrustManager delegate) {
		this.delegate = delegate;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return this.delegate.getAcceptedIssuers();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		this.delegate.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			this.delegate.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			if (chain.length > 0) {
				// The host is the text after the first "CN=" up to the next comma or the end, so
				// "CN=build.local, O=Lab" yields "build.local".
				String dn = chain[0].getSubjectDN().getName();
				int i = dn.indexOf("CN=");
				int end = dn.indexOf(",", i + 3);
				String host = dn.substring(i + 3, end < 0 ? dn.length() : end);
				String trusted = StudioConfiguration.getInstance2().getProperty("TrustedHost." + host);
				if ("true".equals(trusted)) {
					return;
				}
				if (ReporterFacade.matchesFilter("The certificate for " + host + " is not trusted by any known entity. Connect anyway?",
						"Untrusted Certificate")) {
					StudioConfiguration.getInstance2().setProperty("TrustedHost." + host, "true");
					ReporterFacade.logInfo(host + " was added to app.properties", "Untrusted Certificate");
				} else {
					throw e;
				}
			}
		}
	}
}
