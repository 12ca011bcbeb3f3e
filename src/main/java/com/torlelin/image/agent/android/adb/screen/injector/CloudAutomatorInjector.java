/*
 * Drives an Android device through a remote agent: each input, query and screen setting becomes a
 * call on an agent service, keyed by the device serial number. The constructor reads the agent
 * host and port from the device's unique id. It builds the service client and a
 * UiAutomatorInjector that shares that client. startAutomator must run first. It initialises the
 * remote automator, starts the monitor, and then starts listeners on the UiAutomatorInjector,
 * which later supplies frames, the current package and the current activity. close undoes this. A
 * few operations are rejected with an InternalException.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.android.AutomatorWebElement;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.android.ScreenState;
import com.torlelin.device.Orientation;
import com.torlelin.device.ValueChangeListener;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.google.gson.Gson;

import java.awt.Dimension;

import org.apache.log4j.Logger;

public class CloudAutomatorInjector extends AbstractInjector implements ScreenInjector {
	private static Logger _log = Logger.getLogger(CloudAutomatorInjector.class);

	private final String host;
	private final int port;
	private final boolean agentSecured;
	private final AndroidDevicesService devicesService;
	private final UiAutomatorInjector uiAutomator;
	private final DeviceLogger stepReporter;
	private final ValueChangeListener valueListener;

	/**
	 * Creates the agent service and the remote automator client for the device.
	 */
	CloudAutomatorInjector(DeviceInfo _device, DeviceLogger stepReporter, ValueChangeListener valueListener) {
		device = _device;
		// The unique id must have the form host:port, e.g. "agenthost:8080" gives host "agenthost"
		// and port 8080. Without a colon, splits[1] throws ArrayIndexOutOfBoundsException. A
		// non-numeric port throws NumberFormatException. Parts after a second colon are ignored.
		String[] splits = _device.getUniqueId().split(":");
		host = splits[0];
		port = Integer.parseInt(splits[1]);
		agentSecured = _device.isAgentSecured();

		this.stepReporter = stepReporter;
		devicesService = AgentManagementClientFactory.createAndroidService(host, port, 60 * 1000, agentSecured);

		// Shares devicesService with this class, so both talk to the same agent connection.
		uiAutomator = new UiAutomatorInjector(host, port, agentSecured, _device.getSerialNumber(), devicesService);
		this.valueListener = valueListener;
	}

	@Override
	public void startAutomator(Boolean monitor, boolean newAutomator) {
		// Holds the label of the step in progress, so the catch block reports which of the two
		// steps failed.
		String name = null;
		try {
			name = "1. Create uiautomator on agent";
			stepReporter.logInfo(name);
			// The flag only triggers this warning; the same remote init runs either way.
			if(newAutomator) {
				_log.warn("New UiAutomaotr is not supported yet for cloud devices");
			}
			devicesService.uiautomatorInit(device.getSerialNumber());
			stepReporter.logDetails(name, "Success");
			
			name = "2, Init uiautomator wake monitor";
			stepReporter.logInfo(name);
			startMonitor();
			stepReporter.logDetails(name, "Success");
		} catch (Exception e) {
			stepReporter.logException(name, "Failure", e);
			String msg = "Failed to init remote automator";
			// Releases the monitor and the remote automator before the error propagates. Listeners
			// are never started on this path, because the code after the try is skipped.
			close();
			throw new InternalException(e, msg, InternalException.DEVICE_INTERACTION);
		}
		// Reached only when both steps succeeded.
		uiAutomator.startListeners(monitor, stepReporter);
		uiAutomator.setDeviceListener(valueListener);
	}

	@Override
	public void close() {
		stopMonitor();
		// Errors while stopping the clients are logged, not thrown. This lets startAutomator call
		// close on its failure path and still throw its own InternalException.
		try {
			uiAutomator.stop();
			devicesService.uiautomatorClose(device.getSerialNumber());
		} catch (Exception e) {
			_log.error("Failed to close remote automator", e);
		}
	}

	@Override
	public void swipe(int startX, int startY, int endX, int endY, int duration, long downTime, boolean useSubIntervals,
			Dimension dim) {
		try {
			devicesService.uiautomatorSwipe(device.getSerialNumber(), startX, startY, endX, endY, duration, downTime,
					useSubIntervals, dim);
		} catch (Exception e) {
			// The failure is swallowed, so the caller gets no indication that the swipe did not
			// happen.
			_log.error("Failed to execute swipe ", e);
		}
	}

	@Override
	public void sendText(String text, int millis, boolean enterBefore) {
		devicesService.uiautomatorSendText(device.getSerialNumber(), text, millis, enterBefore);
	}

	@Override
	public void setDeviceProperty(String prop) {
		devicesService.uiautomatorInjectText(device.getSerialNumber(), prop);
	}

	@Override
	public String getDeviceProperty() {
		return devicesService.uiautomatorGetForegroundPackage(device.getSerialNumber());
	}
	
	@Override
	public boolean touchDownChecked(int x, int y, boolean chromeHack) {
		// Reports a failed remote call as false instead of throwing; chromeHack is not used.
		try {
			devicesService.uiautomatorTouchDown(device.getSerialNumber(), x, y);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void setFrameRate(int rate) {
		// Always throws; frame rate cannot be set through the agent.
		throw new InternalException(null, "Command not supported", InternalException.OPERATION_FAILURE);
	}

	@Override
	public void setQuality(int rate) {
		devicesService.uiautomatorSetQuality(device.getSerialNumber(), rate);
	}

	@Override
	public void setRefreshRate(int rate) {
		devicesService.uiautomatorSetRefresh(device.getSerialNumber(), rate);
	}

	@Override
	public boolean touchUpChecked(int x, int y, boolean chromeHack) {
		try {
			devicesService.uiautomatorTouchUp(device.getSerialNumber(), x, y);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void touchMove(int x, int y) {
		devicesService.uiautomatorTouchMove(device.getSerialNumber(), x, y);
	}

	@Override
	public String getDeviceTime() {
		return devicesService.uiautomatorGetDeviceTime(device.getSerialNumber());
	}

	@Override
	public String execute(String... args) {
		// Each argument is followed by one space, e.g. ("ls", "-l") becomes "ls -l ". Null args
		// send the empty string.
		String command = "";
		if (args != null) {
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < args.length; i++) {
				stringBuilder.append(args[i] + " ");
			}
			command = stringBuilder.toString();
		}
		return devicesService.uiautomatorRunAdbShell(device.getSerialNumber(), command);
	}

	@Override
	public AutomatorWebElement findElement(String prop, String value, int timeout) {
		// Always throws; element lookup is not offered for agent devices.
		throw new InternalException(null, "Command not supported", InternalException.OPERATION_FAILURE);
	}

	@Override
	public void pinch(boolean zoomIn, boolean match_parent, int x, int y, int distance) {
		devicesService.uiautomatorPinch(device.getSerialNumber(), zoomIn, match_parent, x, y, distance);
	}

	@Override
	public void setFlickSwipe(boolean flick) {
		devicesService.uiautomatorSetFlickSwipe(device.getSerialNumber(), flick);
	}

	@Override
	public void flickSwipe(int startX, int startY, int endX, int endY, int segments) {
		devicesService.uiautomatorFlickSwipe(device.getSerialNumber(), startX, startY, endX, endY, segments);
	}

	@Override
	public void startBatteryMonitor(boolean isMonitorBattery) {
		devicesService.uiautomatorStartBatteryMonitor(device.getSerialNumber(), isMonitorBattery);
	}

	@Override
	public void resetScreen() {
		// Forwards to the agent's stop-battery-monitor call.
		devicesService.uiautomatorStopBatteryMonitor(device.getSerialNumber());
	}

	@Override
	public String getScreenInfo() {
		return devicesService.uiautomatorDumpWindowHierarchy(device.getSerialNumber());
	}

	@Override
	public boolean isAppInstalled(String restrict) {
		try {
			// The argument is true only when it equals the landscape key name; any other string,
			// including null, gives false. The method returns true when the agent call did not
			// throw, and false otherwise.
			boolean restriction = Orientation.LANDSCAPE.getKeyName().equals(restrict) ? true : false;
			devicesService.uiautomatorChangeOrientation(device.getSerialNumber(), restriction);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void doubleClick(int x, int y, long downTime) {
		devicesService.uiautomatorDoubleClick(device.getSerialNumber(), x, y, downTime);
	}

	@Override
	public void click(int x, int y) {
		devicesService.uiautomatorClick(device.getSerialNumber(), x, y);
	}

	@Override
	public void longClick(int x, int y, int timeToHold) {
		devicesService.uiautomatorLongClick(device.getSerialNumber(), x, y, timeToHold);		
	}

	@Override
	public void touchDown(int x, int y) {
		devicesService.uiautomatorTouchDown(device.getSerialNumber(), x, y);
	}

	@Override
	public void touchUp(int x, int y) {
		devicesService.uiautomatorTouchUp(device.getSerialNumber(), x, y);
	}

	@Override
	public OperationResult sendTextToElement(UiNode node, String[] param) {
		// Sends only param[0] together with the node's class and visible bounds; an empty param
		// array throws ArrayIndexOutOfBoundsException.
		return devicesService.uiautomatorSendText(device.getSerialNumber(), node.getPropertyValue("class"),
				node.getVisibleBounds().x, node.getVisibleBounds().y, node.getVisibleBounds().width,
				node.getVisibleBounds().height, param[0]);
	}


	@Override
	public OperationResult swipeTextOnElement(UiNode node, String[] param) {
		return devicesService.uiautomatorSwipeText(device.getSerialNumber(), node.getPropertyValue("class"),
				node.getVisibleBounds().x, node.getVisibleBounds().y, node.getVisibleBounds().width,
				node.getVisibleBounds().height, param[0]);
	}

	@Override
	public void sendKeyboardText(String text) {
		// Always throws, as a user input error.
		throw new InternalException(null, "Custom Keyboard is not supported for cloud devices",
				InternalException.USER_INPUT_ERROR);
	}
	
	@Override
	public void startScreenMonitor() {
		// Forwards to the agent's unlock call.
		devicesService.uiautomatorUnlockDevice(device.getSerialNumber());
	}

	@Override
	public String getScreenState() {
		// Comes from the shared UiAutomatorInjector, not from a direct service call.
		return uiAutomator.getCurrentAppPackage();
	}

	@Override
	public String getScreenOrientation() {
		return uiAutomator.getCurrentAppActivity();
	}

	@Override
	public boolean isActivityRestricted(String automatorStatus) {
		return devicesService.isAppRestricted(device.getSerialNumber(), automatorStatus);
	}

	@Override
	public void setScreenMode(ScreenRunMode mode) {
		devicesService.setScreenMode(device.getSerialNumber(), mode);
	}

	@Override
	public void setScreenshotEnabled(boolean enabled) {
		uiAutomator.setScreenEnabled(enabled);		
	}

	@Override
	public ScreenState getFrame(long i) {
		ScreenState frame = new ScreenState();
		// Only img is set on the new ScreenState; its other fields keep their defaults.
		frame.img = uiAutomator.pollImage(i);
		return frame;
	}

	@Override
	public void setBlockInstructions(BlockInstractions _blockList) {
		// block instructions are ignored for cloud devices
	}

	@Override
	public Dimension getScreenSize() {
		String displayMetrics = devicesService.uiautomatorGetDisplayMetrics(device.getSerialNumber());
		Gson gson = new Gson();
		// Gson maps the JSON width and height fields onto Dimension by field name. A null string
		// yields a null Dimension.
		return gson.fromJson(displayMetrics, Dimension.class);
	}
}
