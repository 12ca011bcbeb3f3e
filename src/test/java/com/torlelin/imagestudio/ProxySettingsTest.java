package com.torlelin.imagestudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Properties;

import org.junit.Test;

/**
 * The proxy settings that Headless applies at start: the credentials go to the proxy that asks for
 * them, and to no other server.
 */
public class ProxySettingsTest {

   @Test
   public void givesTheCredentialsToTheProxyAlone() throws Exception {
      Properties before = (Properties) System.getProperties().clone();
      ProxySettings settings = new ProxySettings();
      settings.setEnabled( true );
      settings.setHost( "proxy.example" );
      settings.setPort( 3128 );
      settings.setUsername( "user" );
      settings.setPassword( "secret" );
      try {
         assertNull( settings.applySystemProperties() );
         PasswordAuthentication proxy = ask( RequestorType.PROXY );
         assertEquals( "user", proxy.getUserName() );
         assertArrayEquals( "secret".toCharArray(), proxy.getPassword() );
         assertNull( ask( RequestorType.SERVER ) );
      } finally {
         Authenticator.setDefault( null );
         System.setProperties( before );
      }
   }

   private static PasswordAuthentication ask( RequestorType type ) throws Exception {
      return Authenticator.requestPasswordAuthentication( "site.example", null, 443, "https", "realm", "basic",
            new URL( "https://site.example/" ), type );
   }
}
