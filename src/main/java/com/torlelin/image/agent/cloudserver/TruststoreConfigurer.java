/*
 * Sets the JVM-wide HTTPS defaults of HttpsURLConnection from a trust store whose path and
 * password come from StudioConfiguration. configure loads the store and builds an SSL context
 * around the store's first trust manager. It then installs that context's socket factory, plus an
 * ExpectedHostVerifier for the given host, as the defaults. Any failure is logged, not thrown.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.EncryptUtils;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class TruststoreConfigurer {

	private static Logger _log = Logger.getLogger(TruststoreConfigurer.class);

	public static final String TRUSTSTORE_PATH_KEY = "truststore.path";
	public static final String TRUSTSTORE_PASSWORD_KEY = "truststore.password";
	private static final String PROTOCOL = "SSL";
	private static TruststoreConfigurer instance = null;
	private static javax.net.ssl.TrustManager trustManager = null;

	public void configure(String serverHost)
	{
		try
		{
			if (serverHost == null)
			{
				_log.error("Server host name is unavailable");
				return;
			}
			String truststoreFilePath = StudioConfiguration.getInstance()
					.getProperty(TruststoreConfigurer.TRUSTSTORE_PATH_KEY);
			String truststorePassword = StudioConfiguration.getInstance()
					.getProperty(TruststoreConfigurer.TRUSTSTORE_PASSWORD_KEY);

			// The stored password is decrypted when possible; if decryption throws, the raw stored
			// value is used untrimmed.
			try {
				truststorePassword = EncryptUtils.decrypt(truststorePassword, "CONFIG_DECRYPTION_KEY");
				truststorePassword = truststorePassword.trim();
			} catch (Exception e) {
			}

			// loadKeyStore does not fail on a missing or unreadable file, or on a null path or
			// password; it falls back to loading an empty store.
			final KeyStore ks = loadKeyStore(truststoreFilePath, truststorePassword);

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			// The first trust manager from the factory is cast to X509TrustManager and kept in a
			// static field shared by all instances.
			trustManager = ((X509TrustManager) tmf.getTrustManagers()[0]);

			final javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance(TruststoreConfigurer.PROTOCOL);
			sslContext.init(null, new javax.net.ssl.TrustManager[] { trustManager }, new SecureRandom());

			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			// Replaces the process-wide default hostname verifier, so HTTPS connections made
			// afterwards accept only serverHost. CloudServerAPICaller's secure client also picks
			// up this verifier when it is built.
			HttpsURLConnection.setDefaultHostnameVerifier(new ExpectedHostVerifier(this, serverHost));
		}
		catch (Exception e)
		{
			_log.error("Cloud client failed to set truststore", e);
		}
	}

	/**
	 * Creates the shared instance lazily under the class lock, which every call takes.
	 */
	public static TruststoreConfigurer getInstance() {
		synchronized (TruststoreConfigurer.class) {
			if (instance == null) {
				instance = new TruststoreConfigurer();
			}
		}
		return instance;
	}

	@SneakyThrows
	private KeyStore loadKeyStore(String truststoreFilePath, String truststorePassword) {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream fileInputStream = new FileInputStream(truststoreFilePath.trim())) {
			ks.load(fileInputStream, truststorePassword.toCharArray());
		} catch (Exception e) {
			// load(null) initializes an empty store, so the trust manager built from it has no
			// certificates to match against.
			ks.load(null);
			_log.warn("Could not find trust store file, Using default trust store");
		}
		return ks;
	}

}
