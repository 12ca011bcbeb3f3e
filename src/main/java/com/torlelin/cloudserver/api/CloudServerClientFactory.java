package com.torlelin.cloudserver.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

/**
 * Creates the proxy of the cloud server's API ({@link CloudServerFacade}), called over HTTP(S)
 * with serialized calls. The credentials are set once for the process and sent with every call:
 * a user name and password (HTTP basic authentication), or an access token.
 */
public final class CloudServerClientFactory {

   static final String SERVICE_PATH = "/remoting/CloudServerFacade";
   static final String PROJECT_HEADER = "X-Project-Id";
   static final String REMEMBER_ME_HEADER = "X-Remember-Me";

   private static volatile String authorization;
   private static volatile String projectId;
   private static volatile boolean rememberMe;

   private CloudServerClientFactory() {
   }

   public static CloudServerFacade create( String host, int port, int connectTimeoutMs, int readTimeoutMs, boolean secured ) {
      SimpleHttpInvokerRequestExecutor executor = new SimpleHttpInvokerRequestExecutor() {
         @Override
         protected void prepareConnection( HttpURLConnection connection, int contentLength ) throws IOException {
            super.prepareConnection( connection, contentLength );
            if ( authorization != null ) {
               connection.setRequestProperty( "Authorization", authorization );
            }
            if ( projectId != null && !projectId.isEmpty() ) {
               connection.setRequestProperty( PROJECT_HEADER, projectId );
            }
            if ( rememberMe ) {
               connection.setRequestProperty( REMEMBER_ME_HEADER, "true" );
            }
         }
      };
      executor.setConnectTimeout( connectTimeoutMs );
      executor.setReadTimeout( readTimeoutMs );

      HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
      factory.setServiceInterface( CloudServerFacade.class );
      factory.setServiceUrl( ( secured ? "https" : "http" ) + "://" + host + ":" + port + SERVICE_PATH );
      factory.setHttpInvokerRequestExecutor( executor );
      factory.setBeanClassLoader( CloudServerFacade.class.getClassLoader() );
      factory.afterPropertiesSet();
      return (CloudServerFacade) factory.getObject();
   }

   /**
    * Logs in with a user name and password; projectId chooses the project to work in (empty for
    * the user's default), and persist asks the server to keep the login.
    */
   public static void setCredentials( String username, String password, String projectId, boolean persist ) {
      String pair = username + ":" + ( password == null ? "" : password );
      authorization = "Basic " + Base64.getEncoder().encodeToString( pair.getBytes( StandardCharsets.UTF_8 ) );
      CloudServerClientFactory.projectId = projectId;
      rememberMe = persist;
   }

   /** Logs in with an access token. */
   public static void setCredentials( String accessToken ) {
      authorization = "Bearer " + accessToken;
      projectId = null;
      rememberMe = false;
   }

   /**
    * The proxy holds no connection of its own between calls (each call is one HTTP request), so
    * there is nothing to release.
    */
   public static void closeClient( CloudServerFacade facade ) {
   }
}
