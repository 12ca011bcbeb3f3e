/*
 * Runs the XML-RPC stream server on Restlet requests. For each request handleRequest builds a
 * config from the server settings and the request, wraps the request and response in a
 * RestletStreamConnection, and calls the library's execute. Any XmlRpcException is rethrown
 * unchecked.
 */
package com.torlelin.image.agent;

import java.io.IOException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.common.XmlRpcStreamRequestConfig;
import org.apache.xmlrpc.server.XmlRpcHttpServerConfig;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Encoding;

class XmlRpcRestletServer extends XmlRpcStreamServer  
{   

	protected XmlRpcHttpRequestConfigImpl createRequestConfig(Request request)
	{
		XmlRpcHttpRequestConfigImpl result = new XmlRpcHttpRequestConfigImpl();
		// The server config must be an XmlRpcHttpServerConfig, or this cast throws.
		XmlRpcHttpServerConfig config = (XmlRpcHttpServerConfig) getConfig();
		
		result.setBasicEncoding(config.getBasicEncoding());
		
		// The content length may be omitted only when the server allows it and the request entity
		// has a known size.
		result.setContentLengthOptional(config.isContentLengthOptional() && request.getEntity().hasKnownSize());
		result.setEnabledForExtensions(config.isEnabledForExtensions());
		// A gzip-encoded request body turns on decompression, and a client that accepts gzip gets
		// a compressed reply.
		boolean isGzipRequest = request.getEntity().getEncodings().contains(Encoding.GZIP);
		boolean isGzipResponseSupported = request.getClientInfo().getAcceptedEncodings().stream().anyMatch(p -> p.getMetadata().equals(Encoding.GZIP));
		result.setGzipCompressing(isGzipRequest);
		result.setGzipRequesting(isGzipResponseSupported);
		result.setEncoding(null);
		result.setEnabledForExceptions(config.isEnabledForExceptions());

		return result;
	}


	public void handleRequest(Request request, Response response) throws IOException
	{             

		XmlRpcHttpRequestConfigImpl config = createRequestConfig(request);
		RestletStreamConnection connection = new RestletStreamConnection(request, response);

		try {
			super.execute(config, connection);
		} catch (XmlRpcException e) {
			throw new RuntimeException(e);
		}  
	}

	@Override
	protected boolean isContentLengthRequired(XmlRpcStreamRequestConfig pConfig) {
        // Without extensions the length is always required. Otherwise it is required when either
        // the server or an HTTP request config disallows omitting it, for example a server that
        // allows it with an entity of unknown size.
        if (!pConfig.isEnabledForExtensions()) {
            return true;
        }
        boolean required = !((XmlRpcHttpServerConfig) getConfig()).isContentLengthOptional();
        if (pConfig instanceof XmlRpcHttpRequestConfig) {
            required |= !((XmlRpcHttpRequestConfig) pConfig).isContentLengthOptional();
        }
        return required;
    }
}
