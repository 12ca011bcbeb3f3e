/*
 * Wraps an XML-RPC request, pulling a session id out of its first parameter and delegating every
 * other call to the wrapped request.
 */
package com.torlelin.image.agent;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.XmlRpcRequestConfig;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;

public class SessionXmlRpcRequest implements XmlRpcRequest  {

	

	XmlRpcRequest request;
	String sessionId = null;
	

	public String getSessionId() {
		return sessionId;
	}


	public SessionXmlRpcRequest(XmlRpcRequest request, String sessionId) {
		// The id is taken from the request by extractSessionId, not from the sessionId argument.
		extractSessionId(request);
		this.request = request;
	}

	private String extractSessionId(XmlRpcRequest request) {
		// Finds the parser by scanning the request class's declared fields for one of type
		// XmlRpcRequestParser and reading it reflectively.
		for (Field field : request.getClass().getDeclaredFields()) {
			if (field.getType().equals(XmlRpcRequestParser.class)) {
				try {
					field.setAccessible(true);
					XmlRpcRequestParser xmlRpcRequestParser = (XmlRpcRequestParser)field.get(request);
					ArrayList<?> params = (ArrayList<?>)xmlRpcRequestParser.getParams();
					if (!params.isEmpty() && params.get(0)!=null) {
						sessionId = (params.get(0).toString());
						// A leading clientID token is removed from the parser's list and kept;
						// oldClient is removed too but yields no id; any other value stays in
						// place.
						if (sessionId.startsWith("clientID")){
							params.remove(0);
							int paramCount = params.size();
							return sessionId;
						} else if (sessionId.equals("oldClient")){
							params.remove(0);
						}
						sessionId = null;
					}
					break;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		// With no usable id, the session falls back to clientID:Debug:Client.
		sessionId = sessionId!=null && !sessionId.isEmpty() ? sessionId : "clientID:Debug:Client";
		return sessionId;
	}

	public XmlRpcRequestConfig getConfig() {
		return request.getConfig();
	}

	public String getMethodName() {
		return request.getMethodName();
	}

	public int getParameterCount() {
		return request.getParameterCount();
	}

	public Object getParameter(int i) {
		return request.getParameter(i);
	}

}
