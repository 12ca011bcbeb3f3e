/*
 * Restlet endpoint that passes every request to an XmlRpcRestletServer. The constructor builds a
 * processor factory over the ControllerManager singleton and registers the agent handlers. If
 * registration fails, construction fails with an unchecked exception. I/O errors during handling
 * are logged and rethrown unchecked.
 */
package com.torlelin.image.agent;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;

class XmlRpcRestlet extends Restlet    
{
	private static Logger _log = Logger.getLogger(XmlRpcRestlet.class.getName());

	private XmlRpcRestletServer xmlRpcServer;   

	/**  
	 * Creates a new instance of this Restlet that handle and dispatch incoming  
	 * calls to registered handler objects.  
	 */   
	public XmlRpcRestlet()    
	{   

		XmlRpcProcessorFactory factory = new XmlRpcProcessorFactory(ControllerManager.getInstance());
		xmlRpcServer = new XmlRpcRestletServer();

		try {
			XmlRpcAgentServer.registerHandlers(xmlRpcServer, factory);
		} catch (Exception e) {
			throw new RuntimeException("Could not setup xmlrpc server", e);
		}

	}

	@Override
	public void handle(Request request,Response response)    
	{         
		try {
			xmlRpcServer.handleRequest(request, response);
		} catch (IOException e) {
			_log.error("Could not handle xmlrpc request", e);
			throw new RuntimeException("Could not handle xmlrpc request", e);
		}    
	}  
}
