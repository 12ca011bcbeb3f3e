/*
 * Bridges an external test client and the mobile device layer. Each public method answers one
 * remote call with a map whose "status" entry is "true" and whose "retKey" entry names the key
 * that holds the result; failures go through QtpAddinControllerHelper.buildErrorMessageMap
 * instead. Testable objects handed to the client are kept in idCache and in the reverse map
 * testableMap, so later calls that carry only a stringified ObjectID can be resolved through
 * getStoredTestable. Run, pause and recording events set activeRunSession, which pauses or resumes
 * every device's DumpThread and changes the dump limits used when spying. Spying pairs a
 * background executor for each device with spyResponse, which holds the latest result for each
 * device and is also the monitor that waiting callers block on.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.AppInfoKey;
import com.torlelin.device.AndroidNodeElement;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DumpThread;
import com.torlelin.device.IosDumpNode;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.CommandAnnotation;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.InternalException;
import com.torlelin.device.IosDevice;
import com.torlelin.image.agent.qtpaddin.ObjectID.IdType;
import com.torlelin.image.agent.qtpaddin.record.Arg;
import com.torlelin.image.agent.qtpaddin.web.MAutoLib;
import com.torlelin.image.agent.qtpaddin.web.MWebProxy;
import com.torlelin.image.deviceactions.analyzer.ViewSelector;
import com.torlelin.image.deviceactions.DeviceActionManager;
import com.torlelin.image.deviceactions.analyzer.ElementClassifier;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.imagestudio.commands.ScriptCommand;
import com.torlelin.imagestudio.commands.CommandManager;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.licenseutil.FeatureLicenseManager;
import com.torlelin.licenseutil.LicenseUtils;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.MessageBundle;
import com.torlelin.utils.ReporterFacade;
import com.torlelin.utils.concurrent.LatestTaskExecutor;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import imagestudio.DevicesDialog;
import imagestudio.app.controller.ApplicationController;
import imagestudio.panels.DeviceWindow;

import java.awt.Point;
import java.awt.Rectangle;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class QtpAddinController extends Controller implements QtpAddinControllerInterface {

	/**
	 * Bounded Guava cache from id to testable, capped at 3000 entries; the oldest entries are
	 * evicted once it is full.
	 */
	private final Cache<ObjectID, AbstractTestableObject> idCache = CacheBuilder.newBuilder().maximumSize(3000)
			.removalListener(new RemovalListener<ObjectID, AbstractTestableObject>() {
				// Guava calls this on eviction and also when a put replaces the value under an
				// existing key. Removing the old value here keeps testableMap from holding
				// testables that the cache has dropped.
				@Override
				public void onRemoval(RemovalNotification<ObjectID, AbstractTestableObject> notification) {
					// testableMap is a plain HashMap, so lookups depend on the testables' own
					// equals and hashCode.
					QtpAddinController.this.testableMap.remove(notification.getValue());
				}
			}).build();

//	Maps each testable pushed to QTP back to its id
	final Map<AbstractTestableObject, ObjectID> testableMap = new HashMap<>();	

	static {
		// Runs when this class is first initialized. Reading Holder.INSTANCE creates the single
		// "live" controller and registers it with the helper before any instance call can arrive.
		QtpAddinControllerHelper.setQtpAddinController(Holder.INSTANCE);
	}

	/**
	 * True from a begin-run, pause-run or begin-recording event until the matching end, resume or
	 * end-recording event.
	 */
	@Override
	@CommandAnnotation
	public boolean isActivRunSession() {
		return activeRunSession;
	}

	/**
	 * Switches off reporting and screenshots in reports and sets the speed to "FAST" through the
	 * inherited setters, for every instance including the singleton.
	 */
	public QtpAddinController(String id) {
		super(id);
		setShowReport(false);
		setSpeed("FAST");
		setShowImageInReport(false);
	}

	/**
	 * Only MObject and MApplication instances are cached; any other testable gets the caller's id
	 * back and is rebuilt from that id on lookup. When the same testable was stored before, its
	 * earlier id wins and the new id is discarded, so repeated pushes of one object always return
	 * one id.
	 */
	@Override
	@CommandAnnotation
	public ObjectID storeTestable(ObjectID id, AbstractTestableObject testable) {
		if (testable instanceof MObject || testable instanceof MApplication) {
			ObjectID objectID = testableMap.get(testable);
			if (objectID != null) { // This testable was already pushed to QTP
				// This put refreshes the entry's place in the size-bounded cache. Because it
				// replaces the existing value, the removal listener can take the testable out of
				// testableMap, and the next line puts it back.
				idCache.put(objectID, testable);
				testableMap.put(testable, objectID);
				return objectID;
			} else {
				idCache.put(id, testable);
				testableMap.put(testable, id);
				return id;
			}
		}
		return id;
	}

	/**
	 * Returns the cached testable, or rebuilds one from the fields of the id on a cache miss. Any
	 * exception is logged and turned into null. A null result makes callers below fail inside
	 * their own try blocks, so they answer with an error map.
	 */
	@Override
	@CommandAnnotation
	public AbstractTestableObject getStoredTestable(ObjectID id) {
		try {
			if (id == null) {
				return null;
			} else {
				AbstractTestableObject testable = idCache.getIfPresent(id);
				if (testable != null) {
					return testable;
				} else if (id.id_type == IdType.MOBJECT) {
					if (id.web_id == -1) {
						return null;
					} else {
						// Rebuilds a web proxy from the driver properties, the device name, the
						// source and the web id stored in the ObjectID.
						return new MWebProxy(MDriver.getDriverProperties(), null, id.device_name, null, id.source, id.web_id);
					}
				} else if (id.id_type == IdType.MDRIVER) {
					return MDriver.getInstance();
				} else if (id.id_type == IdType.MCONTAINER) {
					return MContainer.forName(id.id_name);
				} else if (id.id_type == IdType.MDEVICE) {
					return MDevice.forNameAndSerial(id.device_name, id.id_name);
				} else if (id.id_type == IdType.MAPPLICATION) {
					return MApplication.forNameAndPath(id.id_name, id.device_name);
				}
				return null;
			}
		} catch (Exception e) {
			log.error("Could not getStoredTestable", e);
			return null;
		}
	}
	
	public static QtpAddinController getInstance() {
		return Holder.INSTANCE;
	}

	/**
	 * 1000 * 60 * 5 = 300000 ms, the overdue time that getDumpOverdueTime uses outside run
	 * sessions.
	 */
	private static final int SPY_ANACHRONISM_TIME = 1000 * 60 * 5;
	/**
	 * Dump timeout in ms used while activeRunSession is true; outside it, getDumpTimeout returns
	 * 0.
	 */
	private static final int RUN_SESSION_DUMP_TIMEOUT = 10000;

	/**
	 * The live recorder. It is non-null only from a successful IRecordable_BeginRecording until
	 * IRecordable_EndRecording, which is how recording() answers.
	 */
	private static UFTRecorder recorder;

	/**
	 * Time in ms of the previous spy request. The spy entry point compares it with the current
	 * time to tell a burst of requests apart from a fresh one after a gap of more than 8000 ms.
	 */
	private static volatile long lastSpyRequest = 0;

	/**
	 * One executor for each device that has been spied. Weak keys let an entry go once nothing
	 * else references the device.
	 */
	private static final Map<Device, LatestTaskExecutor> spyExecutors = new WeakHashMap<>();
	/**
	 * Last spy result for each device. Its monitor is also used for notifyAll and wait between the
	 * spy worker and the caller.
	 */
	static final Map<Device, Map<String, ?>> spyResponse = new ConcurrentHashMap<>();

	static Logger log = Logger.getLogger(QtpAddinController.class);

	private boolean activeRunSession = false;
	
	public Map<String, ?> ITestEvents_BeginRun() {
		return handleSessionLifetimeEvent(true);
	}

	/**
	 * Removes the driver's temporary log appenders, resets command parameters, releases the client
	 * and sets imageScaleInto back to 500 before clearing the session flag. A failure here is only
	 * logged, so the flag is still cleared.
	 */
	public Map<String, ?> ITestEvents_EndRun() {
		MDriver.getInstance().removeTempLogAppenders();
		try {
			initCommandParams();
			releaseClient();
			QtpAddinControllerHelper.imageScaleInto = 500;
		} catch (Exception e) {
			log.warn("Client release failed.");
		}
		return handleSessionLifetimeEvent(false);
	}

	/**
	 * Pause sets the flag to true and resume sets it to false, the same values as begin and end.
	 */
	public Map<String, ?> ITestEvents_PauseRun() {
		return handleSessionLifetimeEvent(true);
	}

	public Map<String, ?> ITestEvents_ResumeRun() {
		return handleSessionLifetimeEvent(false);
	}

	/**
	 * Stores the flag, then pauses (true) or resumes (false) the DumpThread of every device that
	 * has a native handle. The reply's "retKey" points at the "retKey" entry itself, so the result
	 * value is the string "retKey".
	 */
	@CommandAnnotation
	private Map<String, ?> handleSessionLifetimeEvent(boolean flag) {
		activeRunSession = flag;

		for (Device d : DeviceManager.getInstance().getDevices()) {
			if (d.getNativeHandle() != null) {
				((DumpThread) d.getNativeHandle()).setPaused(activeRunSession);
			}
		}

		Map<String, Object> returnMap = new HashMap<>();
		returnMap.put("status", "true");
		returnMap.put("retKey", "retKey");
		return returnMap;
	}

	@Override
	@CommandAnnotation
	public long getDumpOverdueTime() {
		if (activeRunSession) {
			return 500;
		}
		return SPY_ANACHRONISM_TIME;
	}

	@Override
	@CommandAnnotation
	public long getDumpTimeout() {
		if (activeRunSession) {
			return RUN_SESSION_DUMP_TIMEOUT;
		}
		return 0;
	}

	/**
	 * Builds a testable from the XML description. Unless the description contains "busy" in any
	 * letter case, it polls the object's "busy" property every 500 ms until it is no longer "true"
	 * or MDriver's busyTimeout has passed. The id is returned either way. For example, a
	 * busyTimeout of 3000 allows about six polls.
	 */
	public Map<String, ?> ITestable_FindObjectId(String name) {
		Map<String, Object> returnMap = new HashMap<>();

		log.debug("ITestable_FindObjectId(" + name + ")");

		try {
			returnMap.put("status", "true");
			returnMap.put("retKey", "id");
			AbstractTestableObject obj = TestableFactory.XmlToTestable(name);
			if (!name.toLowerCase().contains("busy")) {
				long timeout = System.currentTimeMillis() + MDriver.getInstance().busyTimeout;
				while (System.currentTimeMillis() < timeout) {
					if (!("true".equals(obj.getProperties(new String[] { "busy" }).get(0).toString())))
						break;
					ThreadUtils.sleep(500);
				}
			}
			returnMap.put("id", obj.getObjectID().stringify());
			log.debug("ITestable_FindObjectId, returns " + returnMap.get("retKey") + "="
					+ returnMap.get(returnMap.get("retKey")));
			return returnMap;
		} catch (InvocationTargetException ite) {
			return QtpAddinControllerHelper.buildErrorMessageMap(ite.getCause());
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> getUFTMode() {
		Map<String, Object> returnMap = new HashMap<>();
		try {
			returnMap.put("status", "true");
			returnMap.put("retKey", "hide");
			// Reports ProductConfig.automationOnly under the key "hide".
			returnMap.put("hide", ProductConfig.automationOnly);
			return returnMap;
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	/**
	 * Always answers "pong" = true, so the client can check that this side responds.
	 */
	public Map<String, ?> ping() {
		Map<String, Object> returnMap = new HashMap<>();
		try {
			returnMap.put("status", "true");
			returnMap.put("retKey", "pong");
			returnMap.put("pong", true);
			return returnMap;
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> askForReset() {
		Map<String, Object> returnMap = new HashMap<>();
		try {
			// The result of ReporterFacade.matchesFilter, called with the reset dialog's message
			// and title from the bundle, is returned under "reset".
			boolean resetAgreed = ReporterFacade.matchesFilter(MessageBundle.getString("uftaddin.resetdialog.message"),
					MessageBundle.getString("uftaddin.resetdialog.title"));
			returnMap.put("status", "true");
			returnMap.put("retKey", "reset");
			returnMap.put("reset", resetAgreed);
			return returnMap;
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> closeSeeTest() {
		Map<String, Object> returnMap = new HashMap<>();
		try {
			// Calls the inherited close method before the reply is built, so "closed" = true is
			// only sent when that call did not throw.
			seeTestClose();
			returnMap.put("status", "true");
			returnMap.put("retKey", "closed");
			returnMap.put("closed", true);
			return returnMap;
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> openIosSignConfig() {
		return innerOpenIosSignConfig();
	}

	/**
	 * Refused while recording. The action runs on a new thread, so the reply with the dialog's
	 * title from the bundle returns without waiting for the action.
	 */
	@CommandAnnotation
	public static Map<String, ?> innerOpenIosSignConfig() {
		if (QtpAddinController.getInstance().recording() == true) {
			return QtpAddinControllerHelper.buildErrorMessageMap("Cannot open new dialogs while recording");
		}
		Map<String, Object> returnMap = new HashMap<>();
		try {
			new Thread() {
				@Override
				public void run() {
					imagestudio.ImportProfileAction.getInstance().act(null);
				}
			}.start();
			returnMap.put("status", "true");
			returnMap.put("retKey", "dialogTitle");
			returnMap.put("dialogTitle", MessageBundle.getString("importIosDeveloperProfile.Dialog.title"));
			return returnMap;
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> openLicManager() {
		return innerOpenLicManager();
	}

	/**
	 * Same pattern as innerOpenIosSignConfig: refused while recording, then the license info
	 * action runs on its own thread and the bundle title is returned at once.
	 */
	@CommandAnnotation
	public static Map<String, ?> innerOpenLicManager() {
		if (QtpAddinController.getInstance().recording() == true) {
			return QtpAddinControllerHelper.buildErrorMessageMap("Cannot open new dialogs while recording");
		}
		Map<String, Object> returnMap = new HashMap<>();
		try {
			new Thread() {
				@Override
				public void run() {
					imagestudio.LicenseInfoAction.getInstance().act(null);
				}
			}.start();
			returnMap.put("status", "true");
			returnMap.put("retKey", "dialogTitle");
			returnMap.put("dialogTitle", MessageBundle.getString("license.Information.Action.text"));
			return returnMap;
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	/**
	 * The device serial is taken from the device_name field of the parsed ObjectID. The title
	 * comes from the device's proxy settings; an unknown serial gives the not-found message for
	 * the given id.
	 */
	public Map<String, ?> getDeviceTitle(String id) {
		Map<String, Object> returnMap = new HashMap<>();
		try {
			Device dev = DeviceManager.getInstance().findDeviceBySerial(ObjectID.parse(id).device_name);
			if (dev != null) {
				returnMap.put("status", "true");
				returnMap.put("retKey", "winTitle");
				returnMap.put("winTitle", dev.getProxySettings().getTitle());
			} else {
				return QtpAddinControllerHelper.buildErrorMessageMap(
						MessageBundle.getString("uft.addin.ObjectNotFound.open.error.message", id));
			}
			return returnMap;
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> openApplicationManager() {
		return innerOpenApplicationManager();
	}

	/**
	 * Refused while recording. Unlike the other open calls, this one calls
	 * ApplicationController.showUFTDialog on the calling thread before replying with the bundle
	 * title.
	 */
	@CommandAnnotation
	public static Map<String, ?> innerOpenApplicationManager() {
		if (QtpAddinController.getInstance().recording() == true) {
			return QtpAddinControllerHelper.buildErrorMessageMap("Cannot open new dialogs while recording");
		}
		Map<String, Object> returnMap = new HashMap<>();
		try {
			ApplicationController.getInstance().showUFTDialog();
			returnMap.put("status", "true");
			returnMap.put("retKey", "dialogTitle");
			returnMap.put("dialogTitle", MessageBundle.getString("appManager.Dialog.title"));
			return returnMap;
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> openDeviceManager() {
		return innerOpenDeviceManager();
	}

	/**
	 * Shows the shared devices dialog on the calling thread, keeps it above other windows and
	 * returns the dialog's actual title instead of a bundle string.
	 */
	@CommandAnnotation
	public static Map<String, ?> innerOpenDeviceManager() {
		if (QtpAddinController.getInstance().recording() == true) {
			return QtpAddinControllerHelper.buildErrorMessageMap("Cannot open new dialogs while recording");
		}
		Map<String, Object> returnMap = new HashMap<>();
		try {
			DevicesDialog devdlg = DevicesDialog.getInstance(null, false);
			devdlg.setVisible(true);
			devdlg.setAlwaysOnTop(true);
			returnMap.put("status", "true");
			returnMap.put("retKey", "dialogTitle");
			returnMap.put("dialogTitle", devdlg.getTitle());
			return returnMap;
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> openCollectSupportData() {
		return innerOpenCollectSupportData();
	}

	/**
	 * The support data action is queued on the Swing event thread. The reply reports "open" =
	 * "true" as soon as it is queued, so errors from the action are only logged.
	 */
	@CommandAnnotation
	public static Map<String, ?> innerOpenCollectSupportData() {
		if (QtpAddinController.getInstance().recording() == true) {
			return QtpAddinControllerHelper.buildErrorMessageMap("Cannot open new dialogs while recording");
		}
		Map<String, Object> returnMap = new HashMap<>();
		try {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						imagestudio.actions.SupportDataAction.getInstance().act(null);
					} catch (Exception e) {
						log.error("Collecting support data error", e);
					}
				}
			});
			returnMap.put("status", "true");
			returnMap.put("retKey", "open");
			returnMap.put("open", "true");
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
		return returnMap;
	}

	/**
	 * Both step helpers forward to the current recorder. Unlike record below, they do not check
	 * recording() first.
	 */
	@CommandAnnotation
	public static boolean recordDeviceStep(Device dev, String command, List<Arg> args) {
		return recorder.recordDeviceStep(dev, command, args);
	}

	@CommandAnnotation
	public static boolean recordAppStep(AppItem app, String command, List<Arg> args) {
		return recorder.recordAppStep(app, command, args);
	}

	@Override
	@CommandAnnotation
	public boolean recording() {
		return recorder != null;
	}

	/**
	 * Throws InternalException when no recorder is active; otherwise returns the recorder's answer
	 * for the xpath, method, object and arguments.
	 */
	@CommandAnnotation
	public static boolean record(List<String> xpath, String method, String object, List<Arg> args) {
		if (!QtpAddinController.getInstance().recording()) {
			throw new InternalException(null, "No active recording server available", InternalException.INTERNAL_ERROR);
		}
		return recorder.record(xpath, method, object, args);
	}

	/**
	 * The reply always carries this JVM's process id. The RuntimeMXBean name has the form
	 * pid@host, so "1234@host" yields "1234".
	 */
	public Map<String, ?> IRecordable_BeginRecording(int unique) {
		Map<String, Object> returnMap = new HashMap<>();
		try {
			String pid = ManagementFactory.getRuntimeMXBean().getName();
			returnMap.put("status", "true");
			returnMap.put("pid", pid.substring(0, pid.indexOf('@')));
			returnMap.put("retKey", "pid");
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
		// Under an executor license the call only warns and returns the pid: no recorder is
		// created, and recording() stays false.
		if (LicenseUtils.getLicenseHolder().isExecutor()) {
			ReporterFacade.logWarning(
					"You are using an Executor instance of Mobile Add-On for UFT.\n"
					+ "Recording steps on Mobile Devices is not supported by your license.", "Recording Not Supported");
			log.debug("IRecordable_BeginRecording, returns " + returnMap.get("retKey") + "="
					+ returnMap.get(returnMap.get("retKey")));
			return returnMap;
		} else {
			// A failure while showing the warning is logged, so it cannot stop the recording from
			// starting.
			try {
				ReporterFacade.logWarning("Note: You will not be able to open new dialogs such as "
						+ "Mobile Device Manager and Mobile Application Manager while recording. "
						+ "If you wish to use those dialogs, please make sure they are open before starting the recording session.",
						"Recording");
			} catch (Throwable e) {
				log.warn("User warning was thrown exception. ", e);
			}
		}

		try {
			// Sets the session flag, which pauses dump threads, before the recorder is created and
			// registered as a device action listener.
			handleSessionLifetimeEvent(true);
			recorder = new UFTRecorder(unique);
			DeviceActionManager.INSTANCE.addDeviceActionListener(recorder);
			log.debug("IRecordable_BeginRecording, returns " + returnMap.get("retKey") + "="
					+ returnMap.get(returnMap.get("retKey")));
			return returnMap;
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> IRecordable_EndRecording() {
		Map<String, Object> returnMap = new HashMap<>();

		try {
			// The listener is removed while recorder still refers to it. Clearing the field first
			// would pass null to removeDeviceActionListener.
			DeviceActionManager.INSTANCE.removeDeviceActionListener(recorder);
			recorder = null;
			handleSessionLifetimeEvent(false);
			returnMap.put("status", "true");
			returnMap.put("retKey", "status");
			log.debug("IRecordable_EndRecording, returns " + returnMap.get("retKey") + "="
					+ returnMap.get(returnMap.get("retKey")));
			return returnMap;
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	/**
	 * The container fills childObjectIDs while it produces the XML; the ids are returned as a
	 * String array under "objIds" beside the XML.
	 */
	public Map<String, ?> ITestable_LearnChildObjects(String objectid, String description) {
		Map<String, Object> returnMap = new HashMap<>();
		log.debug("ITestable_LearnChildObjects(" + objectid + "," + description + ")");
		try {
			AbstractTestableObject container = getStoredTestable(ObjectID.parse(objectid));
			List<String> childObjectIDs = new LinkedList<String>();
			String xml = container.learnChildObjects(description, childObjectIDs);
			returnMap.put("status", "true");
			returnMap.put("retKey", "xml");
			returnMap.put("objIds", childObjectIDs.toArray(new String[0]));
			returnMap.put("xml", xml);
			log.debug("ITestable_LearnChildObjects, control = " + container);
			log.debug("ITestable_LearnChildObjects, returns " + returnMap.get("retKey") + "="
					+ returnMap.get(returnMap.get("retKey")));
			return returnMap;
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> ITestable_BuildDescription(String objectid) {
		Map<String, Object> returnMap = new HashMap<>();
		log.debug("ITestable_BuildDescription(" + objectid + ")");
		try {
			AbstractTestableObject container = getStoredTestable(ObjectID.parse(objectid));
			String xml = container.buildDescription();
			returnMap.put("status", "true");
			returnMap.put("retKey", "xml");
			returnMap.put("xml", xml);
			log.debug("ITestable_BuildDescription, control = " + container);
			log.debug("ITestable_BuildDescription, returns " + returnMap.get("retKey") + "="
					+ returnMap.get(returnMap.get("retKey")));
			return returnMap;
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	/**
	 * Spaces in property names become underscores, so "dev x" is asked for as "dev_x".
	 */
	public Map<String, ?> ITestable_GetProperties(String objectId, Object[] propertyNames) {
		log.debug("ITestable_GetProperties(" + objectId + "," + Arrays.toString(propertyNames) + ")");
		try {
			String[] strPropertyNames = new String[propertyNames.length];
			for (int i = 0; i < strPropertyNames.length; i++) {
				strPropertyNames[i] = ((String) propertyNames[i]).replace(" ", "_");
			}
			AbstractTestableObject oTestable = getStoredTestable(ObjectID.parse(objectId));
			List<Object> lstPops = oTestable.getProperties(strPropertyNames);
			Object[] properties = lstPops.toArray();
			// A single value is turned into a String through concatenation, so a null becomes
			// "null"; several values are returned as they are.
			if (properties.length == 1) {
				properties[0] = properties[0] + "";
			}
			Map<String, Object> returnMap = new HashMap<String, Object>();
			returnMap.put("retKey", "array");
			returnMap.put("array", properties);
			returnMap.put("status", "true");
			return returnMap;
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	/**
	 * Picks the device whose screen panel is under the mouse and converts the mouse point into raw
	 * device coordinates. If only the device window contains the mouse, the device is chosen but
	 * the point stays null, and the lookup then returns the whole tree's id. The lookup runs on
	 * the device's executor; a recent cached result is returned at once, otherwise the caller
	 * waits for the worker.
	 */
	public Map<String, ?> ISpyable_GetElementFromPoint() {
		if (LicenseUtils.getLicenseHolder().isExecutor()) {
			return QtpAddinControllerHelper.buildErrorMessageMap(
					"Object Spy / Recording is not supported by the license used by this Mobile Add-On for UFT instance.");
		}
		Device device = null;
		Point p = null;
		try {
			for (Device dev : DeviceManager.getInstance().getDevices()) {
				if (dev.getProxySettings() != null) {
					if ((p = ((DeviceWindow) dev.getProxySettings()).getPanel().getMousePosition()) != null) {
						device = dev;
						// The panel position is a window coordinate; getRawPoint maps it onto the
						// device screen before the element lookup.
						p = ((DeviceWindow) device.getProxySettings()).getPanel().getRawPoint(p);
						break;
					} else if (((DeviceWindow) dev.getProxySettings()).getMousePosition() != null) {
						device = dev;
						break;
					}
				}
			}
			if (device == null) {
				return QtpAddinControllerHelper.buildErrorMessageMap("No device found in mouse position");
			}
		} catch (Exception e) {
			return QtpAddinControllerHelper
					.buildErrorMessageMap("Failed to search device in mouse position. " + e.getClass() + ": " + e.getMessage());
		}
		final Device spyDev = device;
		final Point spyPoint = p;

		// lastSpyRequest starts at 0, so the first request always counts as more than 8000 ms
		// after the last one.
		long current = System.currentTimeMillis();
		long timeSinceLastRequest = current - lastSpyRequest;
		lastSpyRequest = current;

		// After a gap of more than 8000 ms, unless the browser check passes, a dump is fetched
		// with the arguments 0 and 8000 before the lookup is queued.
		if (timeSinceLastRequest > 8000 && !isNativeBrowserActive(null, spyDev)) {
			spyDev.getDump(0, 8000);
		}

		if (!spyExecutors.containsKey(spyDev)) {
			spyExecutors.put(spyDev, new LatestTaskExecutor());
		}

		// Read before queueing the new lookup, so a fast reply returns the result of an earlier
		// request rather than this one.
		Map<String, ?> retVal = spyResponse.get(spyDev);

		spyExecutors.get(spyDev).execute(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> response = ISpyable_GetElementFromPoint(spyDev, spyPoint);
				spyResponse.put(spyDev, response);
				// notifyAll wakes every caller waiting on spyResponse, whichever device produced
				// the result.
				synchronized (spyResponse) {
					spyResponse.notifyAll();
				}
			}
		});

		// During a burst of requests, for example calls at t=0 and t=3000, the second call returns
		// the first call's result without waiting. The copy leaves out "devRect"; the stored map
		// keeps it.
		if (timeSinceLastRequest < 8000 && retVal != null) {
			Map<String, ?> retValClone = new HashMap<>(retVal);
			retValClone.remove("devRect");
			return retValClone;
		}

		try {
			// Waits up to 5000 ms for any worker to finish, then reads this device's latest entry,
			// which may still be an older result.
			synchronized (spyResponse) {
				spyResponse.wait(5000);
			}

			retVal = spyResponse.get(spyDev);
		} catch (InterruptedException e) {
			log.debug("Spy thread interrupted");
		}

		if (retVal != null) {
			Map<String, ?> retValClone = new HashMap<>(retVal);
			retValClone.remove("devRect");
			return retValClone;
		}

		return QtpAddinControllerHelper.buildErrorMessageMap("No spy element available yet");
	}

	/**
	 * Dumps the device through its DumpThread using the session-dependent overdue time and
	 * timeout, then resolves the point to an element. With a null point it returns the id of the
	 * tree built from the root. Web lookups are tried first, and any failure there falls back to
	 * the native element.
	 */
	@CommandAnnotation
	Map<String, Object> ISpyable_GetElementFromPoint(Device dev, Point p) {
		if (LicenseUtils.getLicenseHolder().isExecutor()) {
			return QtpAddinControllerHelper.buildErrorMessageMap(
					"Object Spy / Recording is not supported by the license used by this Mobile Add-On for UFT instance.");
		}

		if (dev == null) {
			return QtpAddinControllerHelper.buildErrorMessageMap("Device is not specified");
		}

		Map<String, Object> returnMap = new HashMap<>();
		UiNode root = ((DumpThread) dev.getNativeHandle()).getDump(getDumpOverdueTime(), getDumpTimeout());

		if (root == null) {
			return QtpAddinControllerHelper
					.buildErrorMessageMap("Failed to get dump from device " + dev.getDeviceInfo().getSerialNumber());
		}
		try {
			if (p == null) {
				returnMap.put("status", "true");
				returnMap.put("retKey", "id");
				returnMap.put("id", TestableFactory.standardTreeFromDump(root, dev).getObjectID().stringify());
				return returnMap;
			} else {
				// findAtPoint may return several nodes; ViewSelector.findViewAt picks one of them.
				UiNode[] nodesAtPoint = ElementFinder.getInstance().findAtPoint(p, root, false, false);
				if (nodesAtPoint.length < 1) {
					return QtpAddinControllerHelper.buildErrorMessageMap("No element found");
				}
				DefaultDumpNode n = (DefaultDumpNode) ViewSelector.findViewAt(nodesAtPoint, p, dev);
				MObject toReturn = null;
				try {
					// With the device in chrome mode and the browser check passing, the web
					// element is matched with an empty selector at index 0.
					if (dev.isChromeMode() && isNativeBrowserActive(root, dev)) {
						MWebProxy possibleWebElement = MAutoLib.elementFromPoint(dev.getImageMatch("", root, 0), p,
								TestableFactory.standardTreeFromDump(n, dev));
						fillElementMap(returnMap, possibleWebElement);
						return returnMap;
					} else if (ElementClassifier.isWebElement(n)) {
						// Finds every node that shares the element's class and takes the element's
						// position among them, compared by reference, as the match index. Example:
						// if n is the third match, the index is 2; if it is not found, the index
						// stays 0.
						UiNode[] po = ElementFinder.getInstance().evaluateXPath(
								"//*[@class='" + n.getPropertyValue("class") + "']", root, false, true);
						int index = 0;
						for (int i = 0; i < po.length; i++) {
							if (n == po[i]) {
								index = i;
								break;
							}
						}
						MWebProxy possibleWebElement = MAutoLib.elementFromPoint(
								dev.getImageMatch("class=" + n.getPropertyValue("class"), root, index), p,
								TestableFactory.standardTreeFromDump(n, dev));
						fillElementMap(returnMap, possibleWebElement);
						return returnMap;
					}
				} catch (Exception e) {
					log.warn("No web element could be retreived, returning native.", e);
				}

				toReturn = TestableFactory.standardTreeFromDump(n, dev);
				fillElementMap(returnMap, toReturn);
			}
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
		return returnMap;
	}

	/**
	 * Fills the reply with the element's id, its serialized form and a devRect built from the
	 * serialized properties dev_x, dev_y, dev_width and dev_height.
	 */
	private void fillElementMap(Map<String, Object> returnMap, MObject toReturn) {
		returnMap.put("status", "true");
		returnMap.put("retKey", "id");
		returnMap.put("id", toReturn.getObjectID().stringify());
		ITestable.SerializedTestable serializedTestable = ITestable.SerializedTestable.fromTestable(toReturn);
		returnMap.put("SerializedTestable", serializedTestable.stringify());
		try {
			// Each cast unboxes a property value, so a missing or non-Integer value throws, and
			// the reply is sent without "devRect".
			int x = (int) serializedTestable.Properties.get("dev_x");
			int y = (int) serializedTestable.Properties.get("dev_y");
			int w = (int) serializedTestable.Properties.get("dev_width");
			int h = (int) serializedTestable.Properties.get("dev_height");
			returnMap.put("devRect", new Rectangle(x, y, w, h));
		} catch (Exception e) {
			log.warn("No devRect", e);
		}
	}

	/**
	 * Looks at what is in front on the device. For an Android root it checks the activity name
	 * against the substring on the next lines, ignoring case. For an iOS root with children it
	 * compares the activity with the fixed bundle id. With a null root on an IosDevice it reads
	 * the bundle id from the app info instead. Every other case, and every lookup that throws,
	 * gives false.
	 */
	private boolean isNativeBrowserActive(UiNode root, Device dev) {

		if (root instanceof AndroidNodeElement) {
			try {
				String app = root.getActivity();
				if (app.toLowerCase().contains("chrome")) {
					return true;
				}
			} catch (Exception e) {
				log.warn("Could not decide front most app bundle id. returning false.", e);
				return false;
			}
		} else if (root instanceof IosDumpNode && root.hasChildren()) {
			try {
				return "com.apple.mobilesafari".equals(root.getActivity());
			} catch (Exception e) {
				log.warn("Could not decide front most app bundle id. returning false.", e);
				return false;
			}

		} else {
			try {
				if (root == null && dev instanceof IosDevice) {
					if ("com.apple.mobilesafari"
							.equals(((IosDevice) dev).getAppInfo().get(AppInfoKey.BUNDLE_IDENTIFIER))) {
						return true;
					}
				}
			} catch (Exception e) {
				log.warn("Could not decide front most app bundle id. returning false.", e);
			}
		}

		return false;
	}

	/**
	 * A testable without a parent yields the string "null", not a missing entry.
	 */
	public Map<String, ?> ITestable_GetParent(String objectId) {
		Map<String, Object> returnMap = new HashMap<>();
		log.debug("ITestable_GetParent(" + objectId + ")");
		try {
			AbstractTestableObject container = getStoredTestable(ObjectID.parse(objectId));

			returnMap.put("status", "true");
			returnMap.put("retKey", "parentID");
			returnMap.put("parentID",
					container.getParent() != null ? container.getParent().getObjectID().stringify()
							: "null");
			log.debug("ITestable_GetParent, control = " + container);
			log.debug("ITestable_GetParent, returns " + returnMap.get("retKey") + "="
					+ returnMap.get(returnMap.get("retKey")));
			return returnMap;
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	/**
	 * Children are filtered by childClassName; their stringified ids are returned in the order
	 * given by getChildren.
	 */
	public Map<String, ?> ITestable_GetChildren(String objectId, boolean sameTypeOnly, String childClassName) {
		Map<String, Object> returnMap = new HashMap<>();
		log.debug("ITestable_GetChildren(" + objectId + "," + sameTypeOnly + "," + childClassName + ")");
		try {
			AbstractTestableObject controller = getStoredTestable(ObjectID.parse(objectId));
			List<ITestable> children = controller.getChildren(childClassName);
			Object[] childrenIDs = new Object[children.size()];
			int i = 0;
			for (ITestable c : children) {
				childrenIDs[i] = c.getObjectID().stringify();
				i++;
			}
			returnMap.put("status", "true");
			returnMap.put("retKey", "childrenIDs");
			returnMap.put("childrenIDs", childrenIDs);
			log.debug("ITestable_GetChildren, returns " + returnMap.get("retKey") + "="
					+ returnMap.get(returnMap.get("retKey")));
			return returnMap;
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> ITestable_Run(String objectId, String actionName, Object[] paramsArray) {
		log.debug("ITestable_Run(" + objectId + "," + actionName + "," + paramsArray + ")");
		// The "System.Reflection.Missing" marker for an omitted argument becomes null. Any string
		// that parses as an ObjectID is replaced by the stored testable; if parsing fails, the
		// string is kept and a warning is logged.
		for (int i = 0; i < paramsArray.length; i++) {
			if ("System.Reflection.Missing".equals(paramsArray[i])) {
				paramsArray[i] = null;
			}
			if (paramsArray[i] instanceof String && ObjectID.isObjectID((String) paramsArray[i])) {
				try {
					paramsArray[i] = getStoredTestable(ObjectID.parse((String) paramsArray[i]));
				} catch (Exception e) {
					log.warn("Suspected object id argument, but object was not found.");
				}
			}
		}
		try {
			AbstractTestableObject controller = getStoredTestable(ObjectID.parse(objectId));
			Map<String, Object> returnMap = controller.execute(actionName, paramsArray, this);
			// The client needs a retKey. When execute gives none, the key is looked up from the
			// command registered for the reply's "method" entry; lookup failures are ignored, and
			// the literal "retKey" is the last fallback.
			if (returnMap.get("retKey") == null) {
				log.warn("No retKey in map!");
				if (returnMap.containsKey("method")) {
					try {
						// Attempt to look up a retKey for the wanted method
						ScriptCommand retrieved = CommandManager.getInstance()
								.findCommandByMethod(returnMap.get("method").toString());
						if (retrieved != null && retrieved.getRetKey() != null) {
							returnMap.put("retKey", retrieved.getRetKey());
						}
					} catch (Exception e) {
					}
				}

				if (returnMap.get("retKey") == null) {
					returnMap.put("retKey", "retKey");
				}
			}
			log.debug("ITestable_Run, returns " + returnMap.get("retKey") + "="
					+ returnMap.get(returnMap.get("retKey")));
			return returnMap;
		} catch (Exception e) {
			log.error("Failed in ITestable_Run", e);
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	@Override
	@CommandAnnotation
	@SneakyThrows
	public Device getFocusedDevice() {
		if (getUiHandler() instanceof AbstractDevice) {
			return (AbstractDevice) getUiHandler();
		} else if (QtpAddinControllerHelper.lastFocused != null) {
			setDevice(QtpAddinControllerHelper.lastFocused.getFullName());

			if (getUiHandler() instanceof AbstractDevice) {
				return (AbstractDevice) getUiHandler();
			}
		}

		for (Device dev : DeviceManager.getInstance().getDevices()) {
			if (dev.getProxySettings() != null) {
				return dev;
			}
		}

		for (Device dev : DeviceManager.getInstance().getDevices()) {
			if (dev.getState() == DeviceStatus.Ready || dev.getState() == DeviceStatus.Open) {
				return dev;
			}
		}
		throw new Exception(MessageBundle.getString("uft.addin.NoDeviceInFocus.error.message"));
	}

	public Map<String, ?> ITestable_GetDisplayName(String objectId) {
		log.debug("ITestable_GetDisplayName(" + objectId + ")");
		Map<String, Object> returnMap = new HashMap<>();
		try {
			AbstractTestableObject controller = getStoredTestable(ObjectID.parse(objectId));

			returnMap.put("status", "true");
			returnMap.put("retKey", "name");
			returnMap.put("name", controller.getDisplayName());
			log.debug("ITestable_GetDisplayName, control = " + controller);
			log.debug("ITestable_GetDisplayName, returns " + returnMap.get("retKey") + "="
					+ returnMap.get(returnMap.get("retKey")));
			return returnMap;
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	/**
	 * The rectangle is returned in its stringified form under "tagRect".
	 */
	public Map<String, ?> IRectangleSupplier_GetRectangle(String objectId) {
		log.debug("IRectangleSupplier_GetRectangle(" + objectId + ")");
		Map<String, Object> returnMap = new HashMap<>();
		try {
			AbstractTestableObject controller = getStoredTestable(ObjectID.parse(objectId));

			returnMap.put("status", "true");
			returnMap.put("retKey", "tagRect");
			returnMap.put("tagRect", controller.getRectangle().stringify());
			log.debug("IRectangleSupplier_GetRectangle, control = " + controller);
			log.debug("IRectangleSupplier_GetRectangle, returns " + returnMap.get("retKey") + "="
					+ returnMap.get(returnMap.get("retKey")));
			return returnMap;
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> ITestable_GetElementType(String objectId) {
		log.debug("ITestable_GetElementType(" + objectId + ")");
		Map<String, Object> returnMap = new HashMap<>();
		try {
			AbstractTestableObject oTestable = getStoredTestable(ObjectID.parse(objectId));

			returnMap.put("status", "true");
			returnMap.put("retKey", "type");
			returnMap.put("type", oTestable.getElementType());
			log.debug("ITestable_GetElementType, control = " + oTestable);
			log.debug("ITestable_GetElementType, returns " + returnMap.get("retKey") + "="
					+ returnMap.get(returnMap.get("retKey")));
			return returnMap;
		} catch (Exception e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	/**
	 * Returns whether the QTP_ADDON feature is among the active license features under
	 * "hasLicense", using the same map layout as the remote calls.
	 */
	@SuppressWarnings("unused")
	private static Map<String, Object> hasQtpLicense(Map<String, Object> returnMap) {
		returnMap.put("status", "true");
		returnMap.put("retKey", "hasLicense");
		returnMap.put("hasLicense",
				FeatureLicenseManager.getInstance().getActiveFeatureIds().contains(LicenseFeature.QTP_ADDON));
		return returnMap;
	}

	/**
	 * Holder is initialized by the JVM only on its first access, which creates the one "live"
	 * instance.
	 */
	private static final class Holder {

		private static final QtpAddinController INSTANCE = new QtpAddinController("live");
	}

}
