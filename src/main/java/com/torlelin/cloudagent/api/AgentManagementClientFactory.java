package com.torlelin.cloudagent.api;

import com.torlelin.cloudagent.api.wp.WPDevicesService;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

/**
 * Creates the proxies of the cloud agent's services, called over HTTP(S) with serialized calls on
 * the agent's port (HTTPS when the agent is secured; {@link GlobalTrustConf} holds the trust
 * settings). A timeout of 0 waits without limit.
 *
 * The same port also forwards raw connections to a device port: a client connects and first
 * sends the target port as a 4-byte big-endian int.
 */
public final class AgentManagementClientFactory {

   static final String SERVICE_PATH = "/remoting/";

   private AgentManagementClientFactory() {
   }

   public static AgentManagementService create( String host, int port, boolean secured ) {
      return create( host, port, 0, secured );
   }

   public static AgentManagementService create( String host, int port, int timeoutMs, boolean secured ) {
      return createService( AgentManagementService.class, host, port, timeoutMs, secured );
   }

   public static IosDevicesService createIosService( String host, int port, int timeoutMs, boolean secured ) {
      return createService( IosDevicesService.class, host, port, timeoutMs, secured );
   }

   public static IosAutomationService createIosAutomationService( String host, int port, int timeoutMs, boolean secured ) {
      return createService( IosAutomationService.class, host, port, timeoutMs, secured );
   }

   public static IosScreenStreamService createIosScreenStreamService( String host, int port, int timeoutMs, boolean secured ) {
      return createService( IosScreenStreamService.class, host, port, timeoutMs, secured );
   }

   public static AndroidDevicesService createAndroidService( String host, int port, int timeoutMs, boolean secured ) {
      return createService( AndroidDevicesService.class, host, port, timeoutMs, secured );
   }

   public static AndroidMinicapService createMinicap( String host, int port, int timeoutMs, boolean secured ) {
      return createService( AndroidMinicapService.class, host, port, timeoutMs, secured );
   }

   public static WPDevicesService createWPService( String host, int port, int timeoutMs, boolean secured ) {
      return createService( WPDevicesService.class, host, port, timeoutMs, secured );
   }

   /**
    * The proxies hold no connection of their own between calls (each call is one HTTP request),
    * so there is nothing to release.
    */
   public static void closeClient( Object service ) {
   }

   /** Connects to the agent's forwarder and asks it for targetPort. */
   public static Socket createForwarderSocket( String host, int agentPort, int targetPort, boolean secured ) throws IOException {
      Socket socket = secured ? SSLSocketFactory.getDefault().createSocket() : new Socket();
      try {
         socket.connect( new InetSocketAddress( host, agentPort ) );
         configureForwarderSocket( socket, targetPort );
      } catch ( IOException e ) {
         socket.close();
         throw e;
      }
      return socket;
   }

   /** Tells the agent's forwarder, on a socket connected to it, which port to forward to. */
   public static void configureForwarderSocket( Socket socket, int targetPort ) throws IOException {
      DataOutputStream out = new DataOutputStream( socket.getOutputStream() );
      out.writeInt( targetPort );
      out.flush();
   }

   private static <T> T createService( Class<T> type, String host, int port, int timeoutMs, boolean secured ) {
      SimpleHttpInvokerRequestExecutor executor = new SimpleHttpInvokerRequestExecutor();
      executor.setConnectTimeout( timeoutMs );
      executor.setReadTimeout( timeoutMs );

      HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
      factory.setServiceInterface( type );
      factory.setServiceUrl( ( secured ? "https" : "http" ) + "://" + host + ":" + port + SERVICE_PATH + type.getSimpleName() );
      factory.setHttpInvokerRequestExecutor( executor );
      factory.setBeanClassLoader( type.getClassLoader() );
      factory.afterPropertiesSet();
      return type.cast( factory.getObject() );
   }
}
