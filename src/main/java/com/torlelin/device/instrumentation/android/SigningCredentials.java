package com.torlelin.device.instrumentation.android;

/**
 * The keystore and key used to sign an Android application.
 */
public class SigningCredentials {

   private final String keystorePath;
   private final String keystorePassword;
   private final String keyAlias;
   private final String keyPassword;

   public SigningCredentials( String keystorePath, String keystorePassword, String keyAlias, String keyPassword ) {
      this.keystorePath = keystorePath;
      this.keystorePassword = keystorePassword;
      this.keyAlias = keyAlias;
      this.keyPassword = keyPassword;
   }

   public String getKeystorePath() {
      return keystorePath;
   }

   public String getKeystorePassword() {
      return keystorePassword;
   }

   public String getKeyAlias() {
      return keyAlias;
   }

   public String getKeyPassword() {
      return keyPassword;
   }
}
