package com.torlelin.image.agent;
import com.torlelin.device.AdbDevice;
import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceBridgeManager;
import com.torlelin.device.DeviceProperty2;
import com.torlelin.device.IosDevice;
import com.torlelin.device.LocationProvider;
import com.torlelin.device.SecurityModeHandler;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.agent.appiphone.AppiphoneDevice;
import com.torlelin.image.agent.wp.WpUiHandler;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.image.xpath.VisibilityLevel;
import com.torlelin.imagestudio.model.Configuration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.utils.CommonFuncs;
import java.util.HashMap;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * Dispatches runtime property changes to the current device handler and keeps per-controller
 * settings such as report image width, hybrid click and on-device XPath.
 */
public class Controller implements ControllerInterface, ElementWaiter {

	private static final Logger log = Logger.getLogger(Controller.class.getName());

	private int keyToKeyDelay = -1;
	private boolean supportCamera = false;
	private boolean ignoreAppProp = false;
	private boolean ignoreOcrRecommendation = false;
	private boolean elementSendTextWithBackSpaceBefore = false;

	private PropertyBatch storedProperties;
	private int reportImageWidth = 400;
	private boolean hybridClick = false;
	private boolean onDeviceXPath = false;
	private Map<String, Object> desiredCapabilities = null;

	public ManagerReporter managerHelper = new ManagerReporter();

	@Override
	public Map<String, ?> setProperty(String property, String value) {
		CommandStatus st = new CommandStatus();
		// disableSt runs before the local status is filled, so this command reports through st
		// rather than the shared status.
		disableSt();
		try {
			// Any Throwable, including parse errors from branches without their own handling,
			// becomes a failure response carrying the property and value.
			setPropertyInt(st, property, value, true);
		} catch (Throwable e) {
			st.setStatus(false);
			return buildExceptionResponseWithSt(st, e, "Failed to set '" + property + "' to '" + value + "'");
		}
		st.setStatus(true);
		return buildResponseWithSt(st, 5);
	}

	/**
	 * Property keys are matched case-insensitively except CHROME_LOAD_TIMEOUT, which uses equals.
	 * An unmatched key throws a user input error. If no device handler is available, the call only
	 * logs a warning and returns, so nothing is set or stored.
	 */
	final void setPropertyInt(CommandStatus st, String property, String value, boolean logAnnotation) {
		setCommandLogLine(st, "Set property " + property + " to: " + value);
		String oldProperty = null;
		DeviceControl deviceControl = getUiHandler();
		
		if(deviceControl == null) {
			log.warn("Can not set property " + property + ", can not get device.");
			return;
		}
		
		if (property.equalsIgnoreCase("adb.port.forward")) {
			if (logAnnotation) {
				oldProperty = String.valueOf(DeviceBridgeManager.getInstance().getForwardPort());
			}
			int port = Integer.parseInt(value);
			DeviceBridgeManager.getInstance().forwardAdbPorts(port);
		} 
		else 
		if (property.equalsIgnoreCase("manager.test.id")) 
		{
			managerHelper.setManagerTestId2(value);
		} 
		else 
		if (DeviceProperty2.CHROME_LOAD_TIMEOUT.equals(property)) 

		{
			int oldRotation = -1;
			if (logAnnotation) {
				// The previous value for this key is read through getWidth2 and the new value is
				// applied through setRotation; both casts assume a Device handler.
				oldRotation = ((Device)deviceControl).getWidth2();
				oldProperty = String.valueOf(oldRotation);
			}
			int timeoutInSeconds;
			try {
				timeoutInSeconds = Integer.parseInt(value);
			} catch (Exception e) {
				log.warn(e.getMessage());
				throw new InternalException(null, "The " + property + " value must be integer", InternalException.USER_INPUT_ERROR);
			}
			// A negative timeout is raised to 0 instead of being rejected, so "-5" behaves like
			// "0".
			if (timeoutInSeconds < 0) {
				log.warn("Invalid chrome tab loading timeout, timeout is set to 0.");
				timeoutInSeconds = 0;
			}
			try {
				((Device)deviceControl).setRotation(timeoutInSeconds);
			} catch (Exception e) {
				// Any failure from the device call is reported as an Android-only key, whatever
				// the real cause.
				throw new InternalException(e, "The key " + property + " is supported only for Android devices ", InternalException.USER_INPUT_ERROR);
			}
		} 
		else 
		if (property.equalsIgnoreCase("screen.quality")) 
		{
			int oldQuality = -1;
			if (logAnnotation) {
				oldQuality = ((Device)deviceControl).getIndex3();
				oldProperty = String.valueOf(oldQuality);
			}
			int quality;
			try {
				quality = Integer.parseInt(value);
			} catch (Exception e) {
				log.warn(e.getMessage());
				throw new InternalException(null, "The " + property + " value must be integer", InternalException.USER_INPUT_ERROR);
			}
			// Quality is clamped to the range 1 to 100, so "0" becomes 1 and "150" becomes 100.
			if (quality <= 0) {
				log.warn("change quality parameter from " + quality + " to 1.");
				quality = 1;
			} 
			else 
			if (quality > 100) {
				log.warn("change quality parameter from " + quality + " to 100.");
				quality = 100;
			}
			deviceControl.setScreenQuality(quality);
		} 
		else 
		if (property.equalsIgnoreCase("screen.refresh")) 
		{
			int oldRefresh = -1;
			if (logAnnotation) {
				// The old refresh value comes from a different device info property for iOS and
				// for ADB devices; other devices fall back to the raw "image.rate" string.
				if (deviceControl instanceof IosDevice) {
					oldRefresh = DeviceProperty2.IMAGE_RATE_IOS.readAsIntProperty(((Device)deviceControl).getDeviceInfo());
					oldProperty = String.valueOf(oldRefresh);
				} 
				else if (deviceControl instanceof AdbDevice) {
					oldRefresh = DeviceProperty2.IMAGE_RATE_OTHER.readAsIntProperty(((Device)deviceControl).getDeviceInfo());
					oldProperty = String.valueOf(oldRefresh);
				} 
				else {
					oldProperty = ((Device)deviceControl).getDeviceProperty("image.rate");
				}
			}
			int refresh;
			try {
				refresh = Integer.parseInt(value);
			} catch (Exception e) {
				log.warn(e.getMessage());
				throw new InternalException(null, "The " + property + " value must be integer", InternalException.USER_INPUT_ERROR);
			}
			// A negative refresh is raised to 0.
			if (refresh < 0) {
				log.warn("change quality parameter from " + refresh + " to 0.");
				refresh = 0;
			}
			deviceControl.setScreenRefresh(refresh);
		} 
		else 
		if (property.equalsIgnoreCase("window.size")) 
		{
			int oldWindowSize = -1;

			if (logAnnotation) {
				oldWindowSize = DeviceProperty2.WINDOW_SIZE.readAsIntProperty(((Device)deviceControl).getDeviceInfo());
				oldProperty = String.valueOf(oldWindowSize);
			}
			int windowSize;
			try {
				windowSize = Integer.parseInt(value);
			} catch (Exception e) {
				log.warn(e.getMessage());
				throw new InternalException(null, "The " + property + " value must be integer", InternalException.USER_INPUT_ERROR);
			}
			// Any negative window size becomes -1, so "-7" and "-1" are applied the same way.
			if (windowSize < 0) {
				log.warn("change windowSize parameter from " + windowSize + " to -1");
				windowSize = -1;
			}
			deviceControl.setWindowSize(windowSize);
		} 
		else 
		if (property.equalsIgnoreCase("elementSwipe.partialAppearance")) 
		{
			if (logAnnotation) {
				oldProperty = "false";
			}
			try {
				// Boolean.parseBoolean does not throw, so any text other than "true" reads as
				// false and the catch below is not reached by bad values.
				boolean partialAppearance = Boolean.parseBoolean(value);
				// Turning partial appearance on only moves the match mode from LEGACY_MODE to
				// CENTER; turning it off leaves the current mode unchanged.
				if (partialAppearance && VisibilityLevel.LEGACY_MODE.equals(ElementFinder.getInstance().getMatchMode())) {
					ElementFinder.getInstance().setMatchMode(VisibilityLevel.CENTER);
				}
			} catch (Exception e) {
				log.warn(e.getMessage());
				throw new InternalException(null, "The " + property + " value must be Boolean(\"true\"\\\"false\")", InternalException.USER_INPUT_ERROR);
			}
		} 
		else 
		if (property.equalsIgnoreCase("element.visibility.level")) 
		{
			try {
				ElementFinder.getInstance().setMatchMode(VisibilityLevel.getLevel(value));
			} catch (Exception e) {
				log.warn(e.getMessage());
				throw new InternalException(null, value + " is invalid for property key = " + property, InternalException.USER_INPUT_ERROR);
			}
		} 
		else 
		if (property.equalsIgnoreCase("assert.element.idle")) 
		{

			int oldScreenOn = 0;
			if (logAnnotation) {
				oldProperty = String.valueOf(((Device)deviceControl).isPrepared());
			}
			boolean screenOn = false;
			try {
				screenOn = Boolean.parseBoolean(value);
			} catch (Exception e) {
				log.warn(e.getMessage());
				throw new InternalException(null, "The " + property + " value must be Boolean(\"true\"\\\"false\")", InternalException.USER_INPUT_ERROR);
			}
			try {
				((Device)deviceControl).setScreenOn(screenOn);
			} catch (Exception e) {
				throw new InternalException(null, "The key " + property + " is supported only for Android devices", InternalException.USER_INPUT_ERROR);
			}
		} 
		else 
		if (property.equalsIgnoreCase("android.swipeWithFlick")) 
		{

			boolean swipeWithFlick = false;
			if (logAnnotation) {
				// The stored old value is always "false", not the device's current setting.
				oldProperty = String.valueOf(swipeWithFlick);
			}
			try {
				swipeWithFlick = Boolean.parseBoolean(value);
			} catch (Exception e) {
				log.warn(e.getMessage());
				throw new InternalException(null, "The " + property + " value must be Boolean(\"true\"\\\"false\")", InternalException.USER_INPUT_ERROR);
			}
			deviceControl.setSwipeWithFlick(swipeWithFlick);
		} 
		else if (property.equalsIgnoreCase("WPDevice.nonInstrumented.objects")) {
			if(deviceControl instanceof WpUiHandler == false) {
				throw new InternalException(null, "The key " + property + " is supported only for WindowsPhone devices", InternalException.USER_INPUT_ERROR);
			}
			if (logAnnotation) {
				oldProperty = ((WpUiHandler) deviceControl).getNonInstrumentedObjects();
			}
			((WpUiHandler) deviceControl).setNonInstrumentedObjects(value);
		} 
		else 
		if (property.equalsIgnoreCase("iosDevice.nonInstrumented")) 
		{
			if (deviceControl instanceof IosDevice == false) {
				throw new InternalException(null, "The key " + property + " is supported only for ios devices", InternalException.USER_INPUT_ERROR);
			}
			if (logAnnotation) {
				oldProperty = ((IosDevice)deviceControl).isNonInstrumented() ? "enable" : "disable";
			}
			// getBooleanProperty accepts only true/false or enable/disable and throws otherwise.
			boolean nonInstrumented = getBooleanProperty(value, "iosDevice.nonInstrumented");
			((IosDevice)deviceControl).setNonInstrumented(nonInstrumented);
		} 
		else 
		if (property.equalsIgnoreCase("android.native.nonInstrumented")) 
		{
			if (deviceControl instanceof AdbDevice == false) {
				throw new InternalException(null, "The key " + property + " is supported only for android devices", InternalException.USER_INPUT_ERROR);
			}

			if (logAnnotation) {
				oldProperty = String.valueOf(((AdbDevice)deviceControl).isNativeNonInstrumented());
			}

			boolean nonInstrumented = getBooleanProperty(value, "android.native.nonInstrumented");
			// The value is validated first, so an invalid value is reported before the device
			// support check.
			if (!((AdbDevice)deviceControl).supportsNativeNonInstrumented()) {
				throw new InternalException(null, "The key " + property + " is supported only for android devices version 4.1 and higher", InternalException.USER_INPUT_ERROR);
			}
			((AdbDevice)deviceControl).setNativeNonInstrumented(nonInstrumented);

		} 
		else 
		if (property.equalsIgnoreCase("clicks.time.gap")) 
		{
			if (logAnnotation) {
				oldProperty = String.valueOf(((Device)deviceControl).getClicksTimeGap());
			}
			long timeGap;
			try {
				timeGap = Long.parseLong(value);
			} catch (Exception e) {
				throw new InternalException(null, "Illegal time value", InternalException.USER_INPUT_ERROR);
			}
			try {
				((Device)deviceControl).setClicksTimeGap(timeGap);
			} catch (Exception e) {
				throw new InternalException(null, "The key " + property + " is not supported for the selected device", InternalException.USER_INPUT_ERROR);
			}
		} 
		else if(property.equalsIgnoreCase("hybridClick")) {
			if (logAnnotation) {
				oldProperty = String.valueOf(hybridClick);
			}
			hybridClick = getBooleanProperty(value, "hybridClick");
		} 
		else if (property.equalsIgnoreCase("screen.latency")) 
		{
			if (logAnnotation) {
				oldProperty = String.valueOf(deviceControl.getScreenLatency());
			}
			// Integer.parseInt throws NumberFormatException for non-numeric input; it is caught by
			// setProperty and reported as a failure.
			int latency = Integer.parseInt(value);
			deviceControl.setScreenLatency(latency);
		} 
		else 
		if (property.equalsIgnoreCase("report.image.width")) 
		{
			if (logAnnotation) {
				oldProperty = String.valueOf(reportImageWidth);
			}
			reportImageWidth = Integer.parseInt(value);
			// A negative width resets to the default of 400; zero is kept.
			if (reportImageWidth < 0) {
				reportImageWidth = 400;
			}
		} 
		else 
		if (property.equalsIgnoreCase("on.device.xpath"))
		{
			if (logAnnotation) {
				oldProperty = String.valueOf(onDeviceXPath);
			}
			// Any value other than "true", ignoring case, turns the flag off.
			onDeviceXPath = "true".equalsIgnoreCase(value);
		} 
		else 
		if (property.equalsIgnoreCase("ignore.ocr.recommendation")) 
		{
			if(logAnnotation) {
				oldProperty = String.valueOf(ignoreOcrRecommendation);
			}
			ignoreOcrRecommendation = "true".equalsIgnoreCase(value);
		} 
		else 
		if (property.equalsIgnoreCase("ios.elementsendtext.action.fire")) 
		{
			if(logAnnotation) {
				oldProperty = String.valueOf(elementSendTextWithBackSpaceBefore);
			}
			elementSendTextWithBackSpaceBefore = "true".equalsIgnoreCase(value);
		} 
		else 
		if (property.equalsIgnoreCase("ios.atomic.sendText")) 
		{
			if (deviceControl instanceof AppiphoneDevice) {				
				if (logAnnotation) {
					oldProperty = String.valueOf(((AppiphoneDevice) deviceControl).isAtomicSendText());
				}
				((AppiphoneDevice) deviceControl).setAtomicSendText(CommonFuncs.toBoolean(value, false));
			} 
			else
			{
				log.warn("Property " + property + "is ignored for device type " + deviceControl.getDeviceType());
			}
		} 
		else 
		if (property.equalsIgnoreCase("ios.native.nonInstrumented")) 
		{
			if (deviceControl instanceof IosDevice) {

				if (logAnnotation) {
					oldProperty = "false";
				}

				((IosDevice)deviceControl).setIosNativeNonInstrumented(CommonFuncs.toBoolean(value, false));
			}
			else
			{
				log.warn("Property " + property + "is ignored for device type " + deviceControl.getDeviceType());
			}
		} 
		else if (property.equalsIgnoreCase("xcelement.type.include")) {
			if (deviceControl instanceof IosDevice) {
				if (logAnnotation) {
					oldProperty = "null";
				}

				Boolean xcElementTypeInclude = null;
				// A value other than true or false passes null to the device. The warning is
				// logged only when logAnnotation is true.
				if("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
					xcElementTypeInclude = Boolean.parseBoolean(value);
				} 
				else 
				if (logAnnotation) {
					log.warn("Got inavlid value, value is boolean but got: "+value+" will not use the value");						
				}
				((IosDevice) deviceControl).setXcElementTypeInclude(xcElementTypeInclude);
			}
			else
			{
				log.warn("Property " + property + "is ignored for device type " + deviceControl.getDeviceType());				
			}
		}
		else if(property.equalsIgnoreCase("max.text.size")) {
			if(logAnnotation) {
				oldProperty = "255";
			}
			((Device)deviceControl).setMaxTextSize(Integer.parseInt(value));
		} 
		else 
		if (property.equalsIgnoreCase("ios.non-instrumented.dump.escape.attributes")) 
		{
			if (deviceControl instanceof AppiphoneDevice) {
				// This branch reads the old value even when logAnnotation is false, and device
				// errors are only logged, so the call still reports success.
				oldProperty = Configuration.getInstance().getValue(ProjectProperty.IOS_ESCAPE_NON_INSTRUMENTED_DUMP_ATTRIBUTES);
				String escapeAttributes = value;
				try {
					((AppiphoneDevice) deviceControl).setEscapeDumpAttributes(CommonFuncs.toBoolean(escapeAttributes, false));
				} catch (Exception e) {
					log.warn(e.getMessage());
				}
			} 
			else
			{
				log.warn("Property " + property + "is ignored for device type " + deviceControl.getDeviceType());				
			}
		} 
		else 
		if (property.equalsIgnoreCase("ios.non-instrumented.dump.parameters")) 
		{
			if (deviceControl instanceof AppiphoneDevice) {
				try {
					if (logAnnotation) {
						oldProperty = Configuration.getInstance().getValue(ProjectProperty.IOS_NON_INSTRUMENTED_DUMP_PARAMETERS);
					}
					((AppiphoneDevice) deviceControl).setDumpParameters(CommonFuncs.valueOrDefault(value, ""));
				} catch (Exception e) {
					log.warn(e.getMessage());
				}
			} 
			else
			{
				log.warn("Property " + property + "is ignored for device type " + deviceControl.getDeviceType());				
			}
		} 
		else 
		if (property.equalsIgnoreCase("android.instrumentation.security")) 
		{
			if (deviceControl instanceof SecurityModeHandler) {
				if (logAnnotation) {
					oldProperty = "smart";
				}
				((SecurityModeHandler)deviceControl).setInstrumentationSecurity(value);
			} 
			else
			{
				log.warn("Property " + property + "is ignored for device type " + deviceControl.getDeviceType());				
			}
		} 
		else 
		if (property.equalsIgnoreCase("android.instrumentation.camera")) 
		{
			if (deviceControl instanceof AdbDevice) {
				if (logAnnotation) {
					oldProperty = Configuration.getInstance().getValue(ProjectProperty.ANDROID_INSTRUMENTATION_CAMERA);
				}
				// ignoreAppProp is set before the value is parsed, so it stays true even when an
				// invalid value throws.
				ignoreAppProp = true;
				supportCamera = getBooleanProperty(value, "android.instrumentation.camera");
			} 
			else
			{
				log.warn("Property " + property + "is ignored for device type " + deviceControl.getDeviceType());				
			}
		} 
		else 
		if (property.equalsIgnoreCase("js.max.string.size")) 
		{
			// The old value is read from getVolume, and the new value is applied through
			// setMaxTextSize, the same setter that "max.text.size" uses.
			oldProperty = String.valueOf(((Device)deviceControl).getVolume());
			((Device)deviceControl).setMaxTextSize(Integer.parseInt(value));
		} 
		else if (property.equalsIgnoreCase("location.service.gps")) {
			if (deviceControl instanceof AdbDevice == false) {
				throw new InternalException(null, "The key " + property + " is supported only for android devices", InternalException.USER_INPUT_ERROR);
			}
			// Location services are changed but no old value is stored, so these keys are not
			// recorded for later restore.
			boolean enable = getBooleanProperty(value, "location.service.gps");
			((AdbDevice) deviceControl).setLocationService(LocationProvider.GPS, enable);
		}
		else if (property.equalsIgnoreCase("location.service.network")) {
			if (deviceControl instanceof AdbDevice == false) {
				throw new InternalException(null, "The key " + property + " is supported only for android devices", InternalException.USER_INPUT_ERROR);
			}
			boolean enable = getBooleanProperty(value, "location.service.network");
			((AdbDevice) deviceControl).setLocationService(LocationProvider.NETWORK, enable);
		} 
		else if("ios.auto.dismiss.alerts".equalsIgnoreCase(property)) {
			if(!(deviceControl instanceof AbstractIosDevice)) {
				throw new InternalException(null, "The key " + property + " is only supported for iOS devices", InternalException.USER_INPUT_ERROR);
			}
			if(logAnnotation) {
				oldProperty = "false";
			}
			((Device) deviceControl).setProperty3(property, value);
		} 
		else if("ios.auto.accept.alerts".equalsIgnoreCase(property)) {
			if(!(deviceControl instanceof AbstractIosDevice)) {
				throw new InternalException(null, "The key " + property + " is only supported for iOS devices", InternalException.USER_INPUT_ERROR);
			}
			if(logAnnotation) {
				oldProperty = "false";
			}
			((Device) deviceControl).setProperty3(property, value);
		}
		else if (property.toLowerCase().startsWith("report:")) {
			// Everything after the "report:" prefix is kept with its original case and stored as a
			// capability. A repeated key overwrites the earlier value.
			String capability = property.substring("report:".length());
			if (desiredCapabilities == null)
				desiredCapabilities = new HashMap<>();
			desiredCapabilities.put(capability, value);
		}
		else if (ProjectProperty.SPLIT_VIEW_DUMP_IOS.toString().equalsIgnoreCase(property)) {
			if (deviceControl instanceof IosDevice) {
				if (logAnnotation) {
					oldProperty = "null";
				}

				Boolean splitViewDumpValue = null;
				if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
					splitViewDumpValue = Boolean.parseBoolean(value);
				}
				else if ("null".equals(value)) {
					splitViewDumpValue = null;
				}
				else if (logAnnotation) {
					log.warn("Got invalid value, value is boolean but got: "+value+" will not use the value");
				}

				((IosDevice) deviceControl).setSplitViewDump(splitViewDumpValue);
			}
			else
			{
				log.warn("Property " + property + "is ignored for device type " + deviceControl.getDeviceType());
			}
		}
		else if (ProjectProperty.IOS_CLOSE_KEYBOARD_SHOULD_BE_FORCED.toString().equalsIgnoreCase(property)) {
			if(!(deviceControl instanceof AbstractIosDevice)) {
				throw new InternalException(null, "Property " + property + " is only supported for iOS devices", InternalException.USER_INPUT_ERROR);
			}
			if(logAnnotation) {
				oldProperty = "null";
			}
			((Device) deviceControl).setProperty3(property, value);
		}
		else {
			throw new InternalException(null, "The key " + property + " is not supported", InternalException.USER_INPUT_ERROR);
		}
		// Old values are stored only when logAnnotation is true, the handler is a Device and a
		// previous value was captured; branches that leave oldProperty null record nothing.
		if (logAnnotation) {
			if (deviceControl instanceof Device) {
				if (oldProperty != null) {
					// storedProperties is not initialised in this class, so it must be assigned
					// before any call with logAnnotation true reaches this point on a Device.
					storedProperties.addProperty2(((Device)deviceControl).getDeviceInfo().getSerialNumber(), property, oldProperty);
				}
			}
		}
	}

	/**
	 * The result must match a MockAuthenticationResponse constant name exactly. Otherwise valueOf
	 * throws IllegalArgumentException, which is reported as an illegal argument. Other failures,
	 * such as a handler that is not a Device, go through the generic branch.
	 */
	public Map<String, ?> setAuthenticationReply(String result, int transactionID) {
		CommandStatus st = new CommandStatus();
		disableSt();
		try {

			DeviceControl uiHandler = getUiHandler();
			((Device) uiHandler).handleAuthentication(MockAuthenticationResponse.valueOf(result), transactionID);
		} catch (IllegalArgumentException e) {
			st.setStatus(false);
			st.setMessage("setAuthenticationReply failed. See errorMessage for details.");
			return buildExceptionResponseWithSt(st, new InternalException(null, "Illegal argument: " + result, InternalException.USER_INPUT_ERROR),
					"Failed to set authentication reply");
		} catch (Throwable e) {
			st.setStatus(false);
			st.setMessage("setAuthenticationReply failed. See errorMessage for details.");
			return buildExceptionResponseWithSt(st, e, "Failed to set authentication reply");
		}
		st.setStatus(true);
		st.setMessage("Authentication reply is set to " + result);
		return buildResponseWithSt(st, 5);
	}

	/**
	 * Accepts "enable"/"true" and "disable"/"false", ignoring case; anything else is logged and
	 * thrown as a user input error. A null value throws NullPointerException.
	 */
	private boolean getBooleanProperty(String value, String property) {
		boolean toReturn;
		if (value.equalsIgnoreCase("enable") || value.equalsIgnoreCase("true")) {
			toReturn = true;
		} 
		else 
		if (value.equalsIgnoreCase("disable") || value.equalsIgnoreCase("false")) {
			toReturn = false;
		} 
		else {
			log.error("The value " + value + " is not supported for property " + property);
			throw new InternalException(null, "The property '" + property + "' can be set only to true/false or enable/disable.", InternalException.USER_INPUT_ERROR);
		}
		return toReturn;
	}

	public Map<String, ?> setKeyToKeyDelay(int amount) {
		setCommandLogLine(getSt(), "Set the delay between 2 key type to: " + amount);
		getSt().setStatus(true);
		// The response is built before the delay is stored, so it reflects the status set just
		// above.
		Map<String, ?> response = buildResponse(5);
		keyToKeyDelay = amount;
		return response;
	}

	public Map<String, ?> pressWhileNotFound(String locator, String value, String direction, int swipeMaxSwipes, int repetitions) {
		// Delegates with 0 for the two omitted numeric arguments.
		return pressWhileNotFound(locator, value, 0, direction, 0, swipeMaxSwipes, repetitions);
	}

}
