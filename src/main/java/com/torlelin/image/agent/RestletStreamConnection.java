/*
 * Adapts one Restlet request and response to the XML-RPC ServerStreamConnection contract. The
 * request entity becomes the input stream. The reply is written into an in-memory
 * XmlRpcOutputRepresentation, which the constructor sets as the response entity, so the buffered
 * bytes become the response body.
 */
package com.torlelin.image.agent;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.xmlrpc.common.ServerStreamConnection;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;

public class RestletStreamConnection implements ServerStreamConnection 
{       
	private final Request request;
	private final Response response;
	private final InputRepresentation inputEntity;
	private final XmlRpcOutputRepresentation outputRepresentation;
	
	protected RestletStreamConnection(Request request, Response response)
	{      
	  this.request = request;     
	  this.response = response;

	  Representation entityAsStream = this.request.getEntity();
	  if (entityAsStream instanceof InputRepresentation) {
		  this.inputEntity = (InputRepresentation) entityAsStream;
	  } else {
		  // Only stream-backed request entities are supported; any other entity type fails
		  // construction.
		  throw new RuntimeException("Internal error - could not convert rest request to stream.");
	  }
	  
	  this.outputRepresentation = new XmlRpcOutputRepresentation();
	  this.response.setEntity(outputRepresentation);
	}      

	public InputStream newInputStream() {
	  return inputEntity.getStream();
	}

	public OutputStream newOutputStream() {
	  return outputRepresentation.getOut();
	}

	/**
	 * Nothing to close: the buffer lives on as the response entity.
	 */
	public void close() {} 

}
