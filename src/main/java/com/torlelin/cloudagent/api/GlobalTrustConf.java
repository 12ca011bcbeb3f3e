package com.torlelin.cloudagent.api;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * The trust settings of every secured connection of the process (cloud server and cloud agents).
 * readTrustStore makes the default SSL context trust the certificates of the trust store set with
 * setTrustStore as well as those the JVM trusts; without a trust store the JVM's defaults stay.
 * A host added with addTrustedHost is accepted even when its certificate names another host, as
 * happens for servers reached by address; its certificate must still be trusted.
 */
public final class GlobalTrustConf {
   private static final Logger log = Logger.getLogger( GlobalTrustConf.class );
   private static final GlobalTrustConf INSTANCE = new GlobalTrustConf();

   private final Set<String> trustedHosts = new CopyOnWriteArraySet<>();
   private volatile String trustStorePath;
   private volatile String trustStorePassword;
   private volatile boolean hostnameVerifierInstalled;

   private GlobalTrustConf() {
   }

   public static GlobalTrustConf instance() {
      return INSTANCE;
   }

   public void setTrustStore( String path, String password ) {
      this.trustStorePath = path;
      this.trustStorePassword = password;
   }

   public synchronized void readTrustStore() throws IOException, GeneralSecurityException {
      if ( trustStorePath == null ) {
         return;
      }
      KeyStore store = KeyStore.getInstance( KeyStore.getDefaultType() );
      try ( InputStream in = new FileInputStream( trustStorePath ) ) {
         store.load( in, trustStorePassword == null ? null : trustStorePassword.toCharArray() );
      }
      X509TrustManager fromStore = trustManager( store );
      X509TrustManager fromJvm = trustManager( null );
      SSLContext context = SSLContext.getInstance( "TLS" );
      context.init( null, new TrustManager[] { new EitherTrustManager( fromStore, fromJvm ) }, null );
      SSLContext.setDefault( context );
      HttpsURLConnection.setDefaultSSLSocketFactory( context.getSocketFactory() );
      log.info( "Trust store loaded from " + trustStorePath );
   }

   public void addTrustedHost( String host ) {
      if ( host == null ) {
         return;
      }
      trustedHosts.add( host.toLowerCase() );
      installHostnameVerifier();
   }

   private synchronized void installHostnameVerifier() {
      if ( hostnameVerifierInstalled ) {
         return;
      }
      final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
      HttpsURLConnection.setDefaultHostnameVerifier( ( hostname, session ) -> defaultVerifier.verify( hostname, session )
            || trustedHosts.contains( hostname.toLowerCase() ) );
      hostnameVerifierInstalled = true;
   }

   private static X509TrustManager trustManager( KeyStore store ) throws GeneralSecurityException {
      TrustManagerFactory factory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
      factory.init( store );
      for ( TrustManager manager : factory.getTrustManagers() ) {
         if ( manager instanceof X509TrustManager ) {
            return (X509TrustManager) manager;
         }
      }
      throw new GeneralSecurityException( "No X509 trust manager" );
   }

   /** Trusts a server certificate that either trust manager trusts. */
   private static final class EitherTrustManager implements X509TrustManager {
      private final X509TrustManager first;
      private final X509TrustManager second;

      EitherTrustManager( X509TrustManager first, X509TrustManager second ) {
         this.first = first;
         this.second = second;
      }

      @Override
      public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
         second.checkClientTrusted( chain, authType );
      }

      @Override
      public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
         try {
            first.checkServerTrusted( chain, authType );
         } catch ( CertificateException e ) {
            second.checkServerTrusted( chain, authType );
         }
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         X509Certificate[] a = first.getAcceptedIssuers();
         X509Certificate[] b = second.getAcceptedIssuers();
         X509Certificate[] all = new X509Certificate[a.length + b.length];
         System.arraycopy( a, 0, all, 0, a.length );
         System.arraycopy( b, 0, all, a.length, b.length );
         return all;
      }
   }
}
