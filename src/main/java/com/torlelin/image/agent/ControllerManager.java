/*
 * Keeps one controller session per client id in a shared concurrent map and hands controllers to
 * incoming calls. acquireController finds or creates the session for a client and picks its
 * timeout from the id's prefix. beforeExecution then refreshes the session's time and running
 * flag, and tells the controller which script command, with which parameter values, is about to
 * run. bindDevice and unbindDevice run under one lock, and bindDevice refuses a serial number
 * already owned by another client's controller. Listeners get the session count each time a
 * session is added, and close deletes the rundata directory.
 */
package com.torlelin.image.agent;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceType;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.qtpaddin.QtpAddinControllerHelper;
import com.torlelin.imagestudio.commands.CommandManager;
import com.torlelin.imagestudio.commands.Parameter;
import com.torlelin.imagestudio.commands.ScriptCommand;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ControllerManager implements TestReporter {
	static Logger log = Logger.getLogger(ControllerManager.class);
	/**
	 * Directory named rundata inside the location returned by
	 * AppConfiguration.getConfigurationFile(); close deletes it.
	 */
	public static final File RUN_DATA_DIR = new File(AppConfiguration.getConfigurationFile(), "rundata");
	private static final Set<ImageCallback> listeners = new HashSet<>();
	/**
	 * Sessions keyed by client id; static, so every user of the manager sees the same map.
	 */
	static final ConcurrentHashMap<String, ControllerSession> controllers = new ConcurrentHashMap<>();

	/**
	 * Created eagerly; the private constructor leaves this as the only instance.
	 */
	private static ControllerManager instance = new ControllerManager();
	/**
	 * Shared by bindDevice and unbindDevice so that checking ownership and binding happen as one
	 * step.
	 */
	private static final Object lock = new Object();
	private static final int DEFAULT_TIMEOUT = 10000; // 10 seconds
	private static final int SHORT_TIMEOUT = 30 * 1000; // 30 seconds
	public static final int IDLE_TIMEOUT_SECONDS = 60;
	/**
	 * 60 * 60 * 1000 = 3,600,000, using IDLE_TIMEOUT_SECONDS as the minute count.
	 */
	private static final int LONG_TIMEOUT = 60 * IDLE_TIMEOUT_SECONDS * 1000; // 60 minutes

	public static ControllerManager getInstance() {
		return instance;
	}

	private ControllerManager() {

	}

	/**
	 * Refreshes the session's time and marks it running first, so even a null controller updates
	 * its session. With a controller it then cuts the method name to its last dotted segment, runs
	 * the controller's pre-checks and parameter reset, and fires aboutToExecute.
	 */
	public void beforeExecution(ControllerInterface c, String clientId, String methodName, List<String> parameters) {
		setTime(clientId);
		setStatus(clientId,true);

		if (c != null) {
			c.updatePostScreen();
		}

		// Called before the null check, so it runs for every call; the returned instance is not
		// kept.
		ControllerWatchDog.getInstance();

		if (c == null) {
			return;
		}

		methodName = lastSegment(methodName);
		c.preExecutionChecking(methodName);
		c.initCommandParams();
		fireAboutToExecute(parameters, c, methodName);
	}


	/**
	 * Takes the script commands registered for the method and picks the first whose parameter
	 * count equals the number of supplied values. Each parameter definition is copied, given the
	 * value at the same position, and passed on. With no registered commands, or on any exception,
	 * the controller gets null for both command and parameters.
	 */
	private void fireAboutToExecute(List<String> parameters, ControllerInterface c, String methodName) {
		try {
			List<ScriptCommand> commands = CommandManager.getInstance().getCommandsForMethod(methodName);
			if (commands == null) {
				c.aboutToExecute(methodName,null,null);
				return;
			}

			// When nothing matches, command is null, countParameters gives 0 and the stream below
			// yields an empty list without touching command.
			ScriptCommand command = commands.stream().filter(matchesParameterCount(parameters)).findFirst().orElse(null);

			int paramsCount = countParameters(command);

			// Produces indexes 0 to paramsCount-1; e.g. two parameters give indexes 0 and 1 and
			// two copied Parameters.
			c.aboutToExecute(methodName,command, IntStream.iterate(0,index -> ++index).limit(paramsCount).mapToObj(index -> createParameter(index, command.getParameters(), parameters)).collect(Collectors.toList()));
		} catch (Exception e) {
			log.error("Can't fire aboutToExecute " + methodName, e);
			c.aboutToExecute(methodName,null,null);
		}


	}

	/**
	 * Sets the value on the object returned by clone, so the Parameter held in the command's list
	 * keeps its own value.
	 */
	private Parameter createParameter(int index, List<Parameter> parameters2, List<String> parameters) {
		Parameter parameter = (Parameter)parameters2.get(index).clone();
		parameter.setValue(parameters.get(index));
		return parameter;
	}

	/**
	 * Returns the client's controller, creating and registering a session the first time the
	 * client is seen. An explicit timeout wins. Otherwise the id prefix decides: debug clients get
	 * SHORT_TIMEOUT when debug mode is disabled and LONG_TIMEOUT otherwise, jsonwp clients get
	 * SHORT_TIMEOUT, and all others get DEFAULT_TIMEOUT. An existing session is touched instead.
	 */
	public ControllerInterface acquireController(String methodName, String clientId, Integer timeout) {
		ControllerInterface c = null;
		try {
			if (!controllers.containsKey(clientId)) {

				int timeoutValue;
				if (timeout != null) {
					timeoutValue = timeout;
				} else {
					timeoutValue = DEFAULT_TIMEOUT;
					boolean disableDebugMode = StudioConfiguration.getInstance().getBooleanProperty(ProjectProperty.DISABLE_DEBUG_MODE);

					if (clientId.startsWith("clientID:Debug:Client")) {
						timeoutValue = disableDebugMode ? SHORT_TIMEOUT : LONG_TIMEOUT;
					} else if (clientId.startsWith("clientID:jsonwp:version=1.00:")) {
						timeoutValue = SHORT_TIMEOUT;
					}
				}
				ControllerSession session = new ControllerSession(this, createController(methodName, clientId), timeoutValue);
				controllers.put(clientId, session);
				c = session.getController();
				// Listeners hear only about newly added sessions, not reused ones.
				notifyListeners();

			} else {
				controllers.get(clientId)
						.touch();
				c = getController(clientId);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// A controller created here is returned but never put into the map, so later calls for
			// this client will not find it.
			if (c == null) {
				log.error("No controller was identified");
				c = createController(methodName, clientId);
			}
		}


		return c;
	}


	private int countParameters(ScriptCommand command) {
		return (command == null || command.getParameters() == null)?0:command.getParameters().size();
	}

	private Predicate<ScriptCommand> matchesParameterCount(List<String> parameters2) {
		// Compares only the count; among commands of equal size, findFirst keeps the earliest in
		// the list.
		return cmd -> cmd.getParameters().size() == parameters2.size();
	}

	/**
	 * Keeps the text after the last dot: "a.b.click" gives "click", and a name without dots comes
	 * back whole.
	 */
	private String lastSegment(String methodName) {
		String[] split = methodName.split("\\.");
		return split[split.length-1];
	}

	@Override
	public void setStatus(String clientId, boolean status) {
		// Does nothing for a null id or for a client with no session.
		if (clientId != null) {
			if (controllers.get(clientId) != null) {
				controllers.get(clientId).setRunning(status);
			}
		}
	}

	public void addListener(ImageCallback pCallback) {
		listeners.add(pCallback);
	}

	public void removeListener(ImageCallback pCallback) {
		listeners.remove(pCallback);
	}

	/**
	 * Names starting with qtpAgent get a QtpAddinController built by reflection through its String
	 * constructor; all others, including a null name, get a Controller. Any failure is rethrown as
	 * an InternalException with INTERNAL_ERROR.
	 */
	private ControllerInterface createController(String name, String clientId) {
		boolean isJava = name != null && name.startsWith("qtpAgent");

		try {
			if (isJava) {
				return (ControllerInterface) Class.forName("com.torlelin.image.agent.qtpaddin.QtpAddinController").getDeclaredConstructor(String.class)
						.newInstance(clientId);
			}
			return new Controller(clientId);
		} catch (Exception ex) {
			throw new InternalException(ex, "Fail to create controller", InternalException.INTERNAL_ERROR);
		}
	}

	public ControllerInterface getController(String clientId) {
		// in automation-only mode all clients share one controller
		if(ProductConfig.automationOnly){
			return QtpAddinControllerHelper.getInstance();
		}
		// Gives null for a client with no session.
		ControllerSession controller = controllers.get(clientId);
		return controller != null?controller.getController():null;
	}

	/**
	 * Builds a new list from the current sessions, so callers can iterate it while the map
	 * changes.
	 */
	public Collection<ControllerInterface> getControllers() {
		List<ControllerInterface> returnedControllers = new ArrayList<>();
		for (ControllerSession session : controllers.values()) {
			returnedControllers.add(session.getController());
		}

		return returnedControllers;
	}

	/**
	 * Returns the agent port when any registered controller owns the serial number, otherwise -1.
	 */
	@Override
	public int getCode(String serialNum) {
		for (ControllerInterface controller : ControllerManager.this.getControllers()) {
			if (controller.ownsDeviceBySN(serialNum)) {
				return AgentManager.getInstance()
						.getAgentPort();
			}
		}

		return -1;
	}

	public String getClientIdForDevice(String serialNum) {

		ControllerInterface c = findControllerForDevice(serialNum);
		
		if (c != null) {
			return c.getClientID();
		}
		
		return null;
	}

	/**
	 * Converts the serial number to a host name through DeviceManager and matches controllers on
	 * that host name. Returns null if the name is unknown or no controller owns it.
	 */
	ControllerInterface findControllerForDevice(String serialNum) {
		String hostName = DeviceManager.getInstance().getHostName(serialNum);
				
		if (hostName != null) {
			Collection<ControllerInterface> allControllers = ControllerManager.getInstance().getControllers();
			for (ControllerInterface controller : allControllers) {
				if (controller.ownsDeviceBySN(hostName)) {
					return controller;
				}
			}		
		}
		
		return null;
	}

	/**
	 * Under the shared lock, throws a USER_INPUT_ERROR if a controller of another client already
	 * owns the device's key, then binds the key to the given controller. iOS devices without a
	 * serial number use their host as the key. If no key can be found, IllegalStateException is
	 * thrown and nothing is bound.
	 */
	void bindDevice(ControllerInterface controller, Device d) {
		synchronized (lock) {
			for (ControllerInterface c : this.getControllers()) {
				// Skips the requesting client, with ids compared case-insensitively, so rebinding
				// a device it already owns passes.
				if (!c.getClientID().equalsIgnoreCase(controller.getClientID())) {
                    String serialNumber = d.getDeviceInfo().getSerialNumber();
                    if (serialNumber == null && (d.getDeviceInfo().getDeviceType() == DeviceType.IOS || d.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP)) {
                	    serialNumber = d.getDeviceInfo().getHost();
                    }
                    if (c.ownsDeviceBySN(serialNumber)) {
                        String errMsg;
                        errMsg = "Device " + d.getDeviceInfo()
                                .getName() + " is not available. It is currently used by client with sessionID: " +
                                c.getClientID();
                        log.error(errMsg);
                        throw new InternalException(null, errMsg, InternalException.USER_INPUT_ERROR);
                    }
                }
			}
			String serialNumber = d.getDeviceInfo().getSerialNumber();
			if (serialNumber == null && (d.getDeviceInfo().getDeviceType() == DeviceType.IOS || d.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP)) {
				serialNumber = d.getDeviceInfo().getHost();
			}
			if (serialNumber == null) {
				throw new IllegalStateException("Could not deduce serial number of a device " + d.getDeviceInfo() + " to assign to a controller.");
			}
			controller.bindDeviceBySN(serialNumber);
		}

	}

	boolean unbindDevice(ControllerInterface controller, String deviceName) {
		synchronized (lock) {
			return controller.unbindDeviceBySN(deviceName);
		}

	}

	public void removeController(ControllerInterface c) {
		log.info("removeController for " + c.getClientID());
		// Locks the map object itself, which is not the lock used by bindDevice; a null client id
		// leaves the map untouched.
		synchronized (controllers) {
			String clientId = c.getClientID();
			if(clientId!=null) {
				ControllerSession controller = controllers.remove(clientId);
			}
		}

	}

	@Override
	public void setTime(String clientId) {
		if (clientId != null) {
			if (controllers.get(clientId) != null) {
				controllers.get(clientId).touch();
			}
		}
	}
	
	/**
	 * Sends the number of sessions as the frame index; e.g. after a third client registers, every
	 * listener receives 3.
	 */
	private static void notifyListeners()  {
		int frameIndex = controllers.size();
		for (ImageCallback currentCallback : listeners) {
			currentCallback.onFrameIndex(frameIndex);
		}
	}

	@Override
	public void setLabel(String clientId) {
		if(clientId == null)
			return;
		ControllerSession session = controllers.get(clientId);
		if (session != null) {
			session.getController().releaseController();
		}
	}
	/**
	 * If deleting the directory throws, waits 200 ms and tries once more, and only logs a warning
	 * if the retry fails too.
	 */
	public void close(){
		try {
			if (RUN_DATA_DIR.exists()) {
				log.debug("Deleting " + RUN_DATA_DIR);
				FileUtils.deleteDirectory(RUN_DATA_DIR);
			}
		} catch (IOException e) {
			ThreadUtils.sleep(200);
			try {
				FileUtils.deleteDirectory(RUN_DATA_DIR);
				RUN_DATA_DIR.delete();
			} catch (IOException e1) {
				log.warn("Cannot remove rundata dir", e1);
			}
		}
	}
}
