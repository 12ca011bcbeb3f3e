/*
 * Supplies the controller that handles each XML-RPC request. Outside automation-only mode it reads
 * the method name, session id and parameters from the request. It then gets or creates the
 * client's controller through ControllerManager and runs beforeExecution on it before returning
 * it. The method is synchronized, so requests are prepared one at a time.
 */
package com.torlelin.image.agent;

import com.torlelin.config.ProductConfig;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.qtpaddin.QtpAddinControllerHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory.RequestProcessorFactory;

class XmlRpcProcessorFactory implements RequestProcessorFactory {
	private ControllerManager controllerManager;

	public XmlRpcProcessorFactory(ControllerManager controllerManager) {
		this.controllerManager = controllerManager;
	}

	public synchronized Object getRequestProcessor(XmlRpcRequest pRequest) {
		// in automation-only mode all clients share one controller
		if (ProductConfig.automationOnly) {
			return QtpAddinControllerHelper.getInstance();
		}

		String methodName = pRequest.getMethodName();
		// The request must be a SessionXmlRpcRequest; any other type fails this cast.
		String clientId = ((SessionXmlRpcRequest) pRequest).getSessionId();
		List<String> parameters = getParameterValues(pRequest);
		ControllerInterface c = controllerManager.acquireController(methodName,
				clientId,null);
		controllerManager.beforeExecution(c, clientId, methodName, parameters);
		return c;
	}

	private List<String> getParameterValues(XmlRpcRequest pRequest) {
		int parameterCount = pRequest.getParameterCount();
		ArrayList<String> parameters = new ArrayList<>(parameterCount);

		for(int i = 0; i<parameterCount; i++) {
			Object parameter = pRequest.getParameter(i);
			// Null parameters stay null rather than becoming the text "null".
			parameters.add(parameter==null?null:String.valueOf(parameter));
		}
		return parameters;
	}
}
