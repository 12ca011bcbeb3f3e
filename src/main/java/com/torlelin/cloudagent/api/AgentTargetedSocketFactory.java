package com.torlelin.cloudagent.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Makes sockets to a port of a device behind a cloud agent: each socket connects to the agent's
 * forwarder (host and agent port given here), which then forwards to the requested port. The host
 * passed to createSocket is ignored; every socket goes to the agent.
 */
public class AgentTargetedSocketFactory extends SocketFactory {

   private final String agentHost;
   private final int agentPort;
   private final boolean secured;

   public AgentTargetedSocketFactory( String agentHost, int agentPort, boolean secured ) {
      this.agentHost = agentHost;
      this.agentPort = agentPort;
      this.secured = secured;
   }

   @Override
   public Socket createSocket( String host, int port ) throws IOException {
      return AgentManagementClientFactory.createForwarderSocket( agentHost, agentPort, port, secured );
   }

   @Override
   public Socket createSocket( String host, int port, InetAddress localHost, int localPort ) throws IOException {
      return createSocket( host, port );
   }

   @Override
   public Socket createSocket( InetAddress host, int port ) throws IOException {
      return createSocket( host.getHostAddress(), port );
   }

   @Override
   public Socket createSocket( InetAddress address, int port, InetAddress localAddress, int localPort ) throws IOException {
      return createSocket( address.getHostAddress(), port );
   }
}
