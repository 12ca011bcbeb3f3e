/*
 * Represents one mobile device as a testable object, identified by a description holding a name, a
 * serial number or both, and exposes device actions and properties to the test add-in. Commands
 * reach execute, which first focuses the device by its name or serial, captures the screen as it
 * is before the action, hands the call to the base class's execute, and then attaches the saved
 * screenshot path to the result. Most annotated action methods forward to the controller and
 * return its result map. getDeviceNameORSerial is the shared rule that turns description
 * properties into the identifier used for device lookup, focusing and the object ID.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.AdbDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.screen.Screen;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.ImageOptionsBuilder;
import com.torlelin.image.agent.ScreenshotRenderer;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.imagestudio.commands.CommandManager;
import com.google.common.base.Strings;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class MDevice extends AbstractTestableObject {

	private static final Logger log = Logger.getLogger(MDevice.class);

	public MDevice(String name, Set<Property> descriptionProperties) {
		super(name, descriptionProperties, null);
	}

	/**
	 * The device part of the ID takes the name only, and is null when there is no non-empty name.
	 * The ID name takes the serial number only. With name "lab-a" and serial "1234", they are
	 * "lab-a" and "1234".
	 */
	@Override
	protected ObjectID generateObjectID() {
		return ObjectID.getObjectIDBuilder()
				.setIdType(ObjectID.IdType.MDEVICE)
				.setDeviceName(
						getDeviceNameORSerial(getDescriptionProperties(), true))
				.setIdName(
						getDeviceNameORSerial(getDescriptionProperties(), false))
				.build();
	}

	public static void init() {
	}

	/**
	 * Builds a description from whichever of name and serial are non-null. The object is named by
	 * the name when it is non-empty, else by the serial. forNameAndSerial("lab-a", null) gives a
	 * one-property description named "lab-a"; forNameAndSerial("", "1234") keeps both properties
	 * but is named "1234".
	 */
	public static MDevice forNameAndSerial(String name, String serialNumber) {
		Set<Property> descProperties = new HashSet<Property>();
		if (name != null) {
			descProperties.add(new Property("name", name, MDevice.class));
		}
		if (serialNumber != null) {
			descProperties.add(new Property("serial_number", serialNumber,
					MDevice.class));
		}
		return new MDevice(getDeviceNameORSerial(descProperties),
				descProperties);
	}

	/**
	 * Looks the device up in the shared DeviceManager with the name-or-serial string, so when a
	 * non-empty name is present, the name rather than the serial is the lookup key.
	 */
	public Device getDeviceObject() {
		return DeviceManager.getInstance().findDeviceBySerial(
				getDeviceNameORSerial());
	}

	/**
	 * Builds a map of computed values (screen size, orientation, activity, application), then adds
	 * description properties only under names not already used, so a computed value wins over a
	 * same-named description property. The result has one entry per requested name, in the same
	 * order, with "" for names found in neither source. If any computed step throws, the whole
	 * call returns null.
	 */
	@Override
	public List<Object> getProperties(String[] propertyNames) {
		Map<String, Object> propMap = new HashMap<String, Object>();
		List<Object> returnProperties = new LinkedList<Object>();
		Device device = getDeviceObject();
		// The UI dump is fetched once and shared by the activity and application steps; a null
		// dump, or one with no activity, makes both of them empty strings.
		UiNode rootView = device.getDump(0, 1000);
		try {
			int width = (int) device.getScreenSize().getWidth();
			int height = (int) device.getScreenSize().getHeight();
			// Reported as width;height, for example "1080;1920".
			propMap.put("screen_size", "" + width + ";" + height);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		try {
			// The orientation text comes from isLandscape(), so "Landscape" is reported exactly
			// when that call returns true.
			boolean landscape = device.isLandscape();
			String landscapeText;
			if (landscape) {
				landscapeText = "Landscape";
			} else {
				landscapeText = "Portrait";
			}
			propMap.put("screen_orientation", landscapeText);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		try {
			String activity;
			if (rootView != null && rootView.getActivity() != null) {
				activity = rootView.getActivity();

				// Keeps only the text after the last dot: "com.example.app.MainActivity" becomes
				// "MainActivity". Pattern.quote is needed because split takes a regex, where a
				// bare dot matches any character.
				if (activity.contains(".")) {
					activity = activity.split(Pattern.quote("."))[activity
							.split(Pattern.quote(".")).length - 1];
				}
			} else {
				activity = "";
			}
			propMap.put("current_activity", activity);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		try {
			String app;
			// Unlike current_activity, the full activity string is kept here, without trimming at
			// dots.
			if (rootView != null && rootView.getActivity() != null) {
				app = rootView.getActivity();
			} else {
				app = "";
			}
			propMap.put("current_application", app);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		for (Property prop : getDescriptionProperties()) {
			if (!propMap.containsKey(prop.getName())) {
				propMap.put(prop.getName(), prop.getValue());
			}
		}

		for (String propName : propertyNames) {
			if (propMap.containsKey(propName)) {
				returnProperties.add(propMap.get(propName));
			} else {
				returnProperties.add("");
			}
		}

		return returnProperties;
	}

	public String getDeviceNameORSerial() {
		return getDeviceNameORSerial(descriptionPropMap.values());
	}

	/**
	 * With no preference, a non-empty name is returned as soon as one is met; otherwise the last
	 * non-empty serial number seen is returned.
	 */
	public static String getDeviceNameORSerial(Collection<Property> descProps) {
		return getDeviceNameORSerial(descProps, null);
	}

	/**
	 * Scans the properties once, ignoring values that are not non-empty strings. With preferName
	 * null or true, a matching name ends the scan and is returned; with null or false, each
	 * matching serial overwrites serialNumber. So for name "lab-a" and serial "1234", null gives
	 * "lab-a", true gives "lab-a" and false gives "1234"; with no name, true gives null. Among
	 * duplicates, the first name or the last serial wins.
	 */
	public static String getDeviceNameORSerial(Collection<Property> descProps,
			Boolean preferName) {
		String serialNumber = null;
		for (Property descProp : descProps) {
			if (descProp.getName().equals("name")
					&& descProp.getValue() instanceof String
					&& !((String) descProp.getValue()).isEmpty()) {
				// if we should prefer name
				if (preferName == null || preferName) {
					return (String) descProp.getValue();
				}

			}
			if (descProp.getName().equals("serial_number")
					&& descProp.getValue() instanceof String
					&& !((String) descProp.getValue()).isEmpty()) {
				// if we should not prefer name
				if (preferName == null || !preferName) {
					serialNumber = (String) descProp.getValue();
				}
			}
		}
		return serialNumber;
	}

	/**
	 * Metadata for the properties this object reports, keyed by property name. The third argument
	 * is true only for name and serial_number, the two keys that forNameAndSerial can put in the
	 * description.
	 */
	private static Map<String, PropertyMeta> propertiesMeta;

	static {
		propertiesMeta = new HashMap<String, PropertyMeta>();
		propertiesMeta.put("name", new PropertyMeta("name",
				VariantType.String, true));
		propertiesMeta.put("serial_number", new PropertyMeta("serial_number",
				VariantType.String, true));
		propertiesMeta.put("screen_size", new PropertyMeta("screen_size",
				VariantType.String, false));
		propertiesMeta.put("screen_orientation", new PropertyMeta(
				"screen_orientation", VariantType.String, false));
		propertiesMeta.put("current_activity", new PropertyMeta(
				"current_activity", VariantType.String, false));
		propertiesMeta.put("current_application", new PropertyMeta(
				"current_application", VariantType.String, false));
	}

	/**
	 * Steps run in a fixed order: reset command parameters, focus the device, record the last
	 * focused device, capture the pre-action screen, run the command, then attach the image. A
	 * focus failure or a Throwable from the command returns an error map instead of propagating. A
	 * failed capture only logs a warning and leaves the image out.
	 */
	@Override
	public Map<String, Object> execute(String functionName, Object[] params,
			QtpAddinControllerInterface controller) {
		controller.initCommandParams();
		// before executing any command on the device an automatic invocation of
		// Focus() will take place by a call to setApplicationTitle(deviceName)
		try {
			String deviceName = getDeviceNameORSerial();
			// When the name-or-serial is null or empty, focusing is skipped and execution goes
			// straight to the capture and command steps.
			if (!Strings.isNullOrEmpty(deviceName)) {
				Map<String, Object> retMap = (Map<String, Object>) controller
						.setApplicationTitle(deviceName);
				// A Throwable under "exception" is rethrown, and any String under "errorMessage"
				// is turned into a RuntimeException. Both land in the catch below and produce the
				// same focus-failure message.
				if (retMap.containsKey("exception")
						&& retMap.get("exception") instanceof Throwable) {
					throw (Throwable) retMap.get("exception");
				}
				if (retMap.containsKey("errorMessage")
						&& retMap.get("errorMessage") instanceof String) {
					// Failure on setApplicationTitle ==> returns the error
					// without failing the call
					throw new RuntimeException(
							(String) retMap.get("errorMessage"));
				}
				// A parameterless Focus call is fully served by the focus step, so it returns here
				// without running the command or taking a screenshot.
				if (functionName.equalsIgnoreCase("Focus")
						&& params.length == 0) {
					return retMap;
				}
			}
		} catch (Throwable t) {
			return QtpAddinControllerHelper.buildErrorMessageMap(String.format(
					"Failed to call '%s' on device %s, "
							+ "since the device could not be focused.\n"
							+ "Make sure the device is added to the device manager, and "
							+ "is properly connected and reserved.\n"
							+ "Also make sure the device name is correctly spelled, and "
							+ "has the correct operating system prefix ('adb:' \\ 'ios_app:' \\ 'wp:').\n\n"
							+ "Error details: %s", functionName,
					getDeviceNameORSerial(),
					t.getClass() + ": " + t.getMessage()));
		}

		// The controller's UI handler is stored in the static helper field only when it is a
		// Device; any other handler leaves the previous value in place.
		if (controller.getUiHandler() instanceof Device) {
			QtpAddinControllerHelper.lastFocused = (Device) controller.getUiHandler();
		}
		Screen reportInitialScreen = null;
		// Captured before the command runs, so the attached image shows the screen as it was
		// before the action.
		try {
			reportInitialScreen = getDeviceObject().getScreen(false);
		} catch (Exception e) {
			log.warn("Exception while saving report image", e);
		}

		Map<String, Object> retMap = null;
		try {
			// Any Throwable from the command, errors included, becomes an error map that carries
			// only its message.
			retMap = super.execute(functionName, params, controller);
		} catch (Throwable t) {
			return QtpAddinControllerHelper.buildErrorMessageMap(String.format(
					"Failed to Execute %s: %s", functionName, t.getMessage()));
		}

		if (reportInitialScreen != null) {
			ImageOptionsBuilder builder = ScreenshotRenderer.builder();
			// A nonzero limit, for example 800, is passed as both the width and the height of the
			// output size. With zero, no size is set and verbose output is turned off instead.
			int maxDimension = QtpAddinControllerHelper.imageScaleInto;
			if (maxDimension != 0) {
				builder.setSize(maxDimension, maxDimension);
			} else {
				builder.setVerbose(false);
			}
			// The saved image path is added under "outFile" in the command's own result map.
			retMap.put("outFile", controller.saveImage(reportInitialScreen,
					builder.build(), null, "outFile", true).getAbsolutePath());
		}
		return retMap;
	}

	@FunctionMeta(description = "Natively find an element with the given description property in a visible list, and scroll it into view.\n"
			+ "Desc and ListDesc should be given in the following format: prop_name=prop_value.\n"
			+ "NOTE: not all the properties are supported for every platform.", returnType = VariantType.Void)
	public Map<String, Object> ScrollListByDescriptor(
			ControllerInterface controller,
			@ArgMeta(isMandatory = true, name = "Desc") String property,
			@ArgMeta(isMandatory = false, name = "ListDesc", defaultValue = "") String listProperty,
			@ArgMeta(isMandatory = false, name = "Index", defaultValue = "0") Integer index) {
		// An empty ListDesc is passed as null rather than as an empty string.
		return (Map<String, Object>) controller.elementListSelect(
				"".equals(listProperty) ? null : listProperty, property, index,
				false);
	}

	@FunctionMeta(description = "Open the device screen dialog window", returnType = VariantType.Void)
	public Map<String, Object> open(ControllerInterface controller) {
		return (Map<String, Object>) controller.openDevice();
	}

	@FunctionMeta(description = "Send text to the device", returnType = VariantType.Void)
	public Map<String, Object> sendText(
			ControllerInterface controller,
			@ArgMeta(isMandatory = true, name = "Text") String text) {
		return (Map<String, Object>) controller.sendText(text);
	}

	@FunctionMeta(description = "Contoso NetSim integration - Select a profile name from the predefined network profiles\n"
			+ "(See Contoso NetSim documentation)")
	public Map<String, Object> setNVProfile(ControllerInterface controller,
			@ArgMeta(name = "Profile") String profile) {
		return (Map<String, Object>) controller.setNetworkConditions(profile);
	}

	@FunctionMeta(description = "Simulate pressing the device's 'Home' button", returnType = VariantType.Void)
	public Map<String, Object> home(ControllerInterface controller) {
		// Hardware keys are sent as text, using each key's automator value, through the same
		// controller call as sendText.
		return (Map<String, Object>) controller
				.sendText(HardwareKey.Home.getAutomatorValue());
	}

	@FunctionMeta(description = "Simulate pressing the device's 'Back' button", returnType = VariantType.Void)
	public Map<String, Object> back(ControllerInterface controller) {
		return (Map<String, Object>) controller
				.sendText(HardwareKey.Back.getAutomatorValue());
	}

	@FunctionMeta(description = "Simulate pressing the device's 'Power' button", returnType = VariantType.Void)
	public Map<String, Object> power(ControllerInterface controller) {
		return (Map<String, Object>) controller
				.sendText(HardwareKey.Power.getAutomatorValue());
	}

	@FunctionMeta(description = "Simulate unlocking the device", returnType = VariantType.Void)
	public Map<String, Object> unlock(ControllerInterface controller) {
		return (Map<String, Object>) controller
				.sendText(HardwareKey.Unlock.getAutomatorValue());
	}

	@FunctionMeta(description = "Simulate pressing the device's 'Menu' button", returnType = VariantType.Void)
	public Map<String, Object> menu(ControllerInterface controller) {
		return (Map<String, Object>) controller
				.sendText(HardwareKey.Menu.getAutomatorValue());
	}

	@FunctionMeta(description = "Close the device screen dialog window", returnType = VariantType.Void)
	public Map<String, Object> close(ControllerInterface controller) {
		return (Map<String, Object>) controller.closeDevice();
	}

	@FunctionMeta(description = "Reboot the device", returnType = VariantType.Boolean)
	public Map<String, Object> reboot(
			ControllerInterface controller,
			@ArgMeta(name = "Timeout", isMandatory = true) Integer timeout) {
		// Adds "retKey", taken from the registered reboot command, to the controller's result map.
		Map<String, Object> ret = (Map<String, Object>) controller
				.reboot(timeout);
		ret.put("retKey", CommandManager.getInstance()
				.findCommandByMethod("reboot").getRetKey());
		return ret;
	}

	@FunctionMeta(description = "Click the device's screen in given coordinates", returnType = VariantType.Void)
	public Map<String, Object> click(
			ControllerInterface controller,
			@ArgMeta(name = "X", isMandatory = true) Integer x,
			@ArgMeta(name = "Y", isMandatory = true) Integer y,
			@ArgMeta(name = "ClickCount", isMandatory = false, defaultValue = "1") Integer clickCount,
			@ArgMeta(name = "ClickDuration", isMandatory = false, defaultValue = "100") Integer clickDuration) {
		// The click press time is changed only for this call. ClickDuration is set before the
		// click, and the saved value is restored in finally even if the click throws. With a saved
		// time of 50 and ClickDuration 100, the click uses 100 and 50 is back afterwards.
		int savedClick = controller.getDefaultClickDownTime();
		try {
			controller.setDefaultClickDownTime(clickDuration);
			return (Map<String, Object>) controller.clickCoordinate(x, y,
					clickCount);
		} finally {
			controller.setDefaultClickDownTime(savedClick);
		}
	}

	@FunctionMeta(description = "Capture the device screen, and return a temporary path to the captured file\n"
			+ "(NOTE: the file will be deleted upon test execution termination.)", returnType = VariantType.String)
	public Map<String, Object> capture(ControllerInterface controller) {
		// Unlike execute, which reads the screen with getScreen(false), this reads it with
		// getScreen(true). It renders the screen non-verbose and returns the file's absolute path
		// under "path".
		return QtpAddinControllerHelper.buildSimpleResponseMap("path",
				controller.saveImage(getDeviceObject().getScreen(true),
						ScreenshotRenderer.builder().setVerbose(false).build(),
						null, null, false).getAbsolutePath());
	}

	@FunctionMeta(returnType = VariantType.String, description = "Get the name of the current running application.")
	public Map<String, Object> GetRunningApplicationName(
			ControllerInterface controller) {
		// The name is the package name from the device's default info.
		String appName = getDeviceObject().getDefaultDeviceInfo().getPackageName();
		return QtpAddinControllerHelper.buildSimpleResponseMap("appName",
				appName);
	}

	@FunctionMeta(returnType = VariantType.String, description = "Get the class name of the current activity (Android only).")
	public Map<String, Object> GetRunningActivity(
			ControllerInterface controller) {
		// Only ADB devices supply the activity, read from the "activity" entry of their
		// properties; every other device type gets an error map.
		if (getDeviceObject() instanceof AdbDevice) {
			String activityName = ((AdbDevice) getDeviceObject())
					.getProperties().get("activity");
			return QtpAddinControllerHelper.buildSimpleResponseMap(
					"activityName", activityName);
		} else {
			return QtpAddinControllerHelper
					.buildErrorMessageMap("GetRunningActivity is only supported for Android devices.");
		}
	}

	@FunctionMeta(description = "Set the device's orientation to Landscape (=True) / Portrait (=False) mode", returnType = VariantType.Void)
	public Map<String, Object> changeOrientation(
			ControllerInterface controller,
			@ArgMeta(name = "Landscape", isMandatory = true) Boolean landscape) {
		// Orientation is sent as a braced text command: true sends "{landscape}", false sends
		// "{portrait}".
		return (Map<String, Object>) controller.sendText("{"
				+ (landscape ? "landscape" : "portrait") + "}");
	}

	@FunctionMeta(description = "Swipe the screen in a specified direction (Right / Left / Up / Down)", returnType = VariantType.Void)
	public Map<String, Object> swipe(
			ControllerInterface controller,
			@ArgMeta(isMandatory = true, name = "Direction") String direction,
			@ArgMeta(isMandatory = true, name = "PixelOffset") Integer pixelOffset,
			@ArgMeta(isMandatory = false, defaultValue = "1000", name = "OperationTime") Integer operationTime) {
		return (Map<String, Object>) controller.swipe(direction, pixelOffset,
				operationTime);
	}

	@FunctionMeta(description = "Flick the screen in a specified direction (Right / Left / Up / Down)", returnType = VariantType.Void)
	public Map<String, Object> flick(
			ControllerInterface controller,
			@ArgMeta(isMandatory = true, name = "Direction") String direction,
			@ArgMeta(isMandatory = true, name = "PixelOffset") Integer pixelOffset) {
		return (Map<String, Object>) controller.flick(direction, pixelOffset);
	}

	@FunctionMeta(description = "Drag the screen by specific coordinates, with optional delayed touch on the start location", returnType = VariantType.Void)
	public Map<String, Object> drag(
			ControllerInterface controller,
			@ArgMeta(isMandatory = false, name = "StartDelay", defaultValue = "0") Integer StartDelay,
			@ArgMeta(isMandatory = true, name = "X1") Integer x1,
			@ArgMeta(isMandatory = true, name = "Y1", defaultValue = "0") Integer y1,
			@ArgMeta(isMandatory = true, name = "X2", defaultValue = "0") Integer x2,
			@ArgMeta(isMandatory = true, name = "Y2", defaultValue = "0") Integer y2,
			@ArgMeta(isMandatory = false, name = "OperationTime", defaultValue = "1000") Integer operationTime) {

		// The drag start delay is set only when StartDelay differs from the current value. The
		// saved value is restored in finally whether or not it was changed, so later drags keep
		// their own delay.
		int savedDragDelay = controller.getDragStartDelay();
		try {
			if (StartDelay != savedDragDelay) {
				controller.setDragStartDelay(StartDelay);
			}
			return (Map<String, Object>) controller
					.dragCoordinates(x1, y1, x2, y2, operationTime);
		} finally {
			controller.setDragStartDelay(savedDragDelay);
		}
	}

	@FunctionMeta(description = "Perform 'In Pinch' or 'Out Pinch' operation the device's screen", returnType = VariantType.Void)
	public Map<String, Object> pinch(
			ControllerInterface controller,
			@ArgMeta(isMandatory = false, name = "In", defaultValue = "true") Boolean in,
			@ArgMeta(isMandatory = true, name = "X") Integer x,
			@ArgMeta(isMandatory = true, name = "Y") Integer y,
			@ArgMeta(isMandatory = true, name = "Radius") Integer radius) {

		return (Map<String, Object>) controller.pinch(in, x, y, radius);
	}

	@FunctionMeta(description = "Close the device's soft keyboard", returnType = VariantType.Void)
	public Map<String, Object> closeKeyboard(ControllerInterface controller) {
		return (Map<String, Object>) controller.closeKeyboard();
	}

	@FunctionMeta(description = "Save the device's log to local disk. Returns the log file path.", returnType = VariantType.String)
	public Map<String, Object> saveLog(ControllerInterface controller) {
		// Adds the "retKey" of the registered getDeviceLog command to the controller's result.
		Map<String, Object> ret = (Map<String, Object>) controller
				.getDeviceLog();
		ret.put("retKey", CommandManager.getInstance()
				.findCommandByMethod("getDeviceLog").getRetKey());
		return ret;
	}

	@FunctionMeta(description = "Clear the device's log.", returnType = VariantType.Void)
	public Map<String, Object> clearLog(ControllerInterface controller) {
		return (Map<String, Object>) controller.clearDeviceLog();
	}

	@FunctionMeta(description = "Set focus on this device.", returnType = VariantType.Void)
	public Map<String, Object> focus(ControllerInterface controller) {
		// Focuses through setDevice with the name-or-serial, whereas the automatic focus in
		// execute uses setApplicationTitle.
		return (Map<String, Object>) controller
				.setDevice(getDeviceNameORSerial());
	}

	/**
	 * Computes the on-screen bounds of the device window from its proxy settings when they exist
	 * and are visible; otherwise it logs a warning and returns null. A window at (100, 200) of
	 * size 400 by 800 gives the values 200, 1000, 100, 500: y, y plus height, x, x plus width.
	 */
	@Override
	public tagRECT getRectangle() {
		DeviceManager dm = DeviceManager.getInstance();
		Device device = dm.findDeviceBySerial(getDeviceNameORSerial());

		if (device.getProxySettings() != null
				&& device.getProxySettings().isVisible()) {
			Point point = device.getProxySettings().getLocationOnScreen();
			Dimension dim = device.getProxySettings().getSize();

			return new tagRECT(point.y, (int) (point.y + dim.getHeight()),
					point.x, (int) (point.x + dim.getWidth()));
		}

		log.warn("Device is closed, can't get location.");
		return null;
	}

	/**
	 * Every device object reports the same MDriver instance as its parent.
	 */
	@Override
	public ITestable getParent() {
		// Singleton
		return MDriver.getInstance();
	}

}
