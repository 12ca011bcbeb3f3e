package com.torlelin.image.agent;

import org.apache.xmlrpc.common.XmlRpcWorker;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerWorkerFactory;

/**
 * Gives the XML-RPC server workers that run each call as an agent call (see {@link AgentRpcWorker}).
 */
class AgentWorkerFactory extends XmlRpcServerWorkerFactory {

  AgentWorkerFactory(XmlRpcServer server) {
    super(server);
  }

  @Override
  protected XmlRpcWorker newWorker() {
    return new AgentRpcWorker(this, this);
  }
}
