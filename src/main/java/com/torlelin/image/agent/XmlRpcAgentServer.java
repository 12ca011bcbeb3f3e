/*
 * Hosts the agent's XML-RPC interface on an Apache XML-RPC WebServer, on port 8889 unless another
 * is set. initialize reads the command timeout and builds the web server with the handlers from
 * registerHandlers; runServer initializes lazily and retries binding for up to 20 seconds;
 * shutDownWebServer stops the server and releases every controller. Static helpers check client
 * session ids against the licensed version and build ping and error reply maps.
 */
package com.torlelin.image.agent;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.image.ControllerInterface;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.licenseutil.LicenseUtils;
import com.torlelin.utils.ThreadUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.webserver.WebServer;

public class XmlRpcAgentServer implements AgentWebServer{
	/**
	 * Session ids with this prefix skip every check in validateSessionId except the Appium-only
	 * rejection.
	 */
	public static final String SESSION_PREFIX_UFT_QTP_STATIC = "clientID:UFT:QTPStatic";
	public static final String SESSION_PREFIX_GENERAL_UI = "clientID:General:UI";
	public static final String SESSION_PREFIX_DEBUG_CLIENT = "clientID:Debug:Client";
	/**
	 * The logger utility
	 */
	static Logger _log = Logger.getLogger(XmlRpcAgentServer.class.getName());

	/**
	 * Shared by all instances and -1 until initialize finds a "commandTimeOut" property; a
	 * non-numeric value makes Integer.valueOf throw NumberFormatException.
	 */
	static Integer commandTimeOut = -1;

	private final static String clientVersion;
	static {
		// Read once when the class loads; validateSessionId compares client versions against it.
		clientVersion = LicenseUtils.getLicenseHolder().getVersion();
	}
	/**
	 * Determines if the server is stopped or started
	 */
	private boolean running;

	/**
	 * Time of the last client request, -1 when there is none.
	 */
	private long lastRequest = -1;
	/**
	 * Reset together with lastRequest on start and shutdown; toString shows client details only
	 * when both are set.
	 */
	private String remoteHost = null;

	private WebServer webServer;


	/**
	 * Port used by the server
	 */
	private int port;
	private boolean initialized = false;

	/**
	 * Built once in the constructor, so each WebServer rebuilt by initialize reuses the same
	 * factory.
	 */
	private final XmlRpcProcessorFactory requestHandlerFactory;


	/**
	 * Constructor of the server
	 */
	public XmlRpcAgentServer() {
        running = false;
        port = 8889;

        requestHandlerFactory =
                new XmlRpcProcessorFactory(ControllerManager.getInstance());
	}

	@Override
	public void initialize(int portNumber) {
		port = portNumber;
		_log.info("Setting Agent to use the port: " + port);
		String commandTimeOutStr = StudioConfiguration.getInstance2().getProperty("commandTimeOut");
		if (commandTimeOutStr != null) {
			commandTimeOut = Integer.valueOf(commandTimeOutStr);
		}
		createWebServer(port);

		initialized = true;
	}

	protected void createWebServer(int portNumber) {
		// Each initialize creates a fresh WebServer, replacing any previous one.
		webServer = new WebServer(portNumber);

		registerHandlers(webServer.getXmlRpcServer(), requestHandlerFactory);
	}

	@SneakyThrows
	public static void registerHandlers(XmlRpcServer server, XmlRpcProcessorFactory requestHandlerFactory) {
		final PropertyHandlerMapping phm = new AnnotationExcludingHandlerMapping();
		// Whatever handler class is asked for, the same processor factory is returned.
		phm.setRequestProcessorFactoryFactory(pClass -> requestHandlerFactory);
		// Lets handler methods that return void be exposed over XML-RPC.
		phm.setVoidMethodEnabled(true);
		phm.addHandler("agent", Controller.class);
		// The UFT add-in is not loaded in mac grid mode or in Appium-only mode
		if (!ProductConfig.macGridMode && !ProductConfig.onlyMode) {
			phm.addHandler("qtpAgent", Class.forName("com.torlelin.image.agent.qtpaddin.QtpAddinController"));
		}
		server.setHandlerMapping(phm);

		server.setWorkerFactory(new AgentWorkerFactory(server));
	}

	/**
	 * In Appium-only mode outside mac grid, any non-null id not starting with the JavaUI or
	 * JavaAppium prefix is rejected with an InternalException. After that, null and UFT static ids
	 * pass silently, ids not starting with "clientID" are only logged, and for the listed language
	 * clients a version mismatch is logged but never rejected.
	 */
	static void validateSessionId(String sessionId) {
		if (ProductConfig.onlyMode && !ProductConfig.macGridMode) {
			if ((sessionId != null) && (!sessionId.startsWith("clientID:JavaUI:")) && (!sessionId.startsWith("clientID:JavaAppium:"))) {
				throw new InternalException(null, "Only Appium client is supported in Appium Studio", InternalException.USER_INPUT_ERROR);
			}
		}

		if (!((sessionId == null) || (sessionId.startsWith(SESSION_PREFIX_UFT_QTP_STATIC)))) {
			if (!sessionId.startsWith("clientID")) {
				_log.error("unknown sessionID - " + sessionId);
				return;
			}
			//this part is to warn client when he need to update the client
			if (sessionId.startsWith("clientID:Java:") || sessionId.startsWith("clientID:JavaUI:") ||sessionId.startsWith("clientID:Perl:") ||sessionId.startsWith("clientID:Python:") ||sessionId.startsWith("clientID:Ruby:")||sessionId.startsWith("clientID:CSharp:")) {
				String clientVersionInSession = extractClientVersion(sessionId);
				if (!clientVersion.equals(clientVersionInSession)) {
					_log.error("The client version - "+ clientVersionInSession+ " does not match the SeeTest version - "+ clientVersion);
				}
			}
		}
	}

	/**
	 * Returns the text between "version=" and the next colon, so "clientID:Java:version=1.2:x"
	 * gives "1.2". A missing tag returns "0.0"; with no colon after the tag, substring is called
	 * with -1 and throws, and the catch also yields "0.0".
	 */
	private static String extractClientVersion(String sessionId) {
			try {
				String versionTag = "version=";
				int versionTagStart = sessionId.indexOf(versionTag);
				if (versionTagStart < 0) {
					_log.warn("The session ID does not contain the version number");
					return "0.0";

				}
				versionTagStart += versionTag.length();
				sessionId = sessionId.substring(versionTagStart);
				int endIndex = sessionId.indexOf(':');
				sessionId = sessionId.substring(0, endIndex);
				return sessionId;
			} catch (Exception e2) {
				_log.error("need to update the client",e2);
		}	
		return "0.0";
	}
	static Map<String, Object> pingResponse() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", true);
		result.put("pong", true);
		return result;
	}

	/**
	 * Null arguments become empty strings; the map always reports failure, with throwException
	 * true and the port set to "N/A".
	 */
	public static Map<String, Object> errorResponse(String clientId, String errorMessage, String logLine) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", false);
		result.put("time", 0);
		result.put("errorMessage", (errorMessage == null) ? "" : errorMessage);
		result.put("logLine", (logLine == null) ? "" : logLine);
		result.put("report", true);
		result.put("clientID", (clientId == null) ? "" : clientId);
		result.put("port", "N/A");
		result.put("throwException", true);
		result.put("found", false);
		return result;
	}

	/**
	 * Starts the server (if it is not started)
	 * @return true if the server was already started or if the start was successful.
	 * false, if the start was not successful.
	 */
	@Override
	public boolean runServer() {
		// When already running, the start is skipped and true is returned.
		if (!running) {
			if (!initialized) {
				initialize(port);
			}

			// Clearing the request details keeps toString from showing a client from before this
			// start.
			lastRequest = -1;
			remoteHost = null;
			try {

				//make sure port is available
				long start = System.currentTimeMillis();
				forLoopLable:
				while (true) {
					if (System.currentTimeMillis() - start > 20000) {
						throw new Exception();
					}
					// Proxy.NO_PROXY sends the probe straight to the local port, and
					// try-with-resources closes the probe socket on every path.
					try (final Socket s = new Socket(Proxy.NO_PROXY)) {
						webServer.start();
						s.connect(new InetSocketAddress("127.0.0.1", port), 5000);
					} catch (Exception e) {
						_log.error("Failed to bound port " + port, e);
						try {
							webServer.shutdown();
						} catch (Exception e1) {
						}
						Thread.sleep(1000);
						continue;
					}
					break forLoopLable;
				}

			} catch (Exception e) {
				return false;
			}
		}
		running = true;
		_log.info("Agent Started: " + port);
		return true;
	}

	/**
	 * Returns information about the server, and the device that is currently used.
	 * @return String describing information about the server.
	 */
	@Override
	public String toString() {

		if (!running) {
			return "Stopped";
		}

		StringBuilder ans = new StringBuilder();
		ans.append("Running ");

		if (lastRequest != -1 && remoteHost != null) {
			ans.append(", ");
			// Loopback clients, IPv4 or IPv6, are left out of the description.
			if (!"127.0.0.1".equals(remoteHost) && !"0:0:0:0:0:0:0:1".equals(remoteHost)) {
				ans.append(remoteHost).append(",");
			}
			// Integer division rounds down, so 150000 ms since the last request shows "(2 min)".
			ans.append(" ("+(System.currentTimeMillis() - lastRequest)/60000+" min)");
			// Collects the device info of every active serial across all controllers,
			// comma-separated and skipping serials DeviceManager cannot find; the parentheses are
			// added only when at least one device was found.
			Collection<ControllerInterface> controllerInterfaces = ControllerManager.getInstance().getControllers();
			boolean deviceFound = false;
			StringBuilder devicesAns2 = new StringBuilder();
			if (controllerInterfaces != null) {
				boolean first = true;
				for (ControllerInterface controllerInterface : controllerInterfaces) {
					for (String sn : controllerInterface.getActiveDevicesSerialNumbers()) {
						Device device = DeviceManager.getInstance().findDevice(sn);
						if (device != null) {
							String toAddS = device.getDeviceInfo()+"";
							if (!first) {
								devicesAns2.append(",");
							}
							first = false;
							devicesAns2.append(toAddS);
							deviceFound = true;
						}
					}
				}
			}
			if (deviceFound){
				ans.append("(");
				ans.append(devicesAns2);
				ans.append(")");
			}
		}
		return ans.toString();
	}

	@Override
	public void shutDownWebServer() {
		if (running) {
			lastRequest = -1;
			remoteHost = null;
			running = false;
			webServer.shutdown();
			_log.info("Agent Stopped: " + port);
			ThreadUtils.sleep(1000);
			// Cleared after the 1 s pause so the next runServer builds a new WebServer; then each
			// non-null controller is released.
			initialized = false;
			ControllerManager.getInstance().getControllers().forEach(controller -> {
				if (controller != null) {
					controller.releaseController();
				}
			});
		}
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void setPort(int port) {
		// The next runServer rebuilds the web server on this port; a running server keeps its old
		// port until it is restarted.
		initialized = false;
		this.port = port;
	}


	@Override
	public int getPort() {
		return port;
	}
}
