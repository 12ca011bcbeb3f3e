/*
 * Tracks the steps and properties reported while a device is opened, for a progress display and a
 * final report. Step lists are built once per class, and each device type's list holds the common
 * steps, then its own steps, then the image steps. updateProgress records a step and sends a
 * percentage and label to an optional ProgressListener. putProperty sets a value, detail or error
 * on an entry and times it against the step's start. getProperties returns entries in step-list
 * order. The static report helpers route each call to the recorder of a given device.
 */
package com.torlelin.device;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.ProgressListener;

import org.apache.log4j.Logger;

public class DeviceOpenProgress {
	private static Logger log = Log4jConfig.getLogger(DeviceOpenProgress.class);

	/**
	 * Keyed by the full step or property text, so the exact OpenProgressMessages string is what
	 * identifies an entry.
	 */
	private Map<String, DeviceProperty> properties = new HashMap<String, DeviceProperty>();
	private DeviceType deviceType;
	/**
	 * Static and shared by every instance; these lists are filled only in the static initializer
	 * below.
	 */
	private static List<String> commonSteps = new LinkedList<String>();
	private static List<String> imageSteps = new LinkedList<String>();
	private static List<String> androidSteps = new LinkedList<String>();
	private static List<String> iosSteps = new LinkedList<String>();
	private static List<String> wp8Steps = new LinkedList<String>();
	private static Map<DeviceType, List<String>> stepsByDeviceType = new HashMap<DeviceType, List<String>>();	
	private ProgressListener progressListener = null;

	static {
		commonSteps.add(OpenProgressMessages.CLOUD_SERVER_CONNECTIVITY);
		commonSteps.add(OpenProgressMessages.DEVICE_HOST_CONNECTIVITY);
		commonSteps.add(OpenProgressMessages.VALIDATE_RESERVATION_STEP);
		commonSteps.add(OpenProgressMessages.VALIDATE_LICENSE_STEP);
		commonSteps.add(OpenProgressMessages.INIT_INJECTOR_FIRST_TRY_STEP);
		commonSteps.add(OpenProgressMessages.INIT_INJECTOR_SECOND_TRY_STEP);
		
		imageSteps.add(OpenProgressMessages.GET_DEVICE_IMAGE_STEP);
		imageSteps.add(OpenProgressMessages.SCREEN_QUALITY_PROPERTY);
		imageSteps.add(OpenProgressMessages.BANDWIDTH_PROPERTY);
		
		androidSteps.addAll(commonSteps);
		
		androidSteps.add(OpenProgressMessages.LOCAL_DEVICE_STEP);
		androidSteps.add(OpenProgressMessages.ADD_REMOTE_AGENT_STEP);
		androidSteps.add(OpenProgressMessages.FIND_BRIDGE_STEP);
		androidSteps.add(OpenProgressMessages.INIT_MULTIPLIER_STEP);
		androidSteps.add(OpenProgressMessages.UI_AUTOMATOR_INIT_STEP);
		androidSteps.add(OpenProgressMessages.CREATE_AUTOMATOR_FIRST_TRY_STEP);
		androidSteps.add(OpenProgressMessages.CREATE_AUTOMATOR_SECOND_TRY_STEP);
		androidSteps.add(OpenProgressMessages.INIT_AUTOMATOR_FIRST_TRY_STEP);
		androidSteps.add(OpenProgressMessages.INIT_AUTOMATOR_SECOND_TRY_STEP);
		androidSteps.add(OpenProgressMessages.PUSH_UIAUTOMATOR_FILE_STEP);
		androidSteps.add(OpenProgressMessages.SCREEN_SERVER_STARTED_STEP);
		androidSteps.add(OpenProgressMessages.CREATE_INJECTOR_STEP);
		androidSteps.add(OpenProgressMessages.WRITE_FILE_SD_CARD_STEP);
		androidSteps.add(OpenProgressMessages.CREATE_NEW_INJECTOR_STEP);
		androidSteps.add(OpenProgressMessages.INSTRUMENTATION_CONNECTION_STEP);
		androidSteps.add(OpenProgressMessages.RUN_INJECTOR_STEP);
		androidSteps.add(OpenProgressMessages.WAKE_SCREEN_STEP);
		androidSteps.addAll(imageSteps);

		iosSteps.addAll(commonSteps);
		iosSteps.add(OpenProgressMessages.IOS_FIND_BRIDGE_STEP);
		iosSteps.add(OpenProgressMessages.GET_HOST_PROPERTIES_STEP);
		iosSteps.add(OpenProgressMessages.IOS_CREATE_INJECTOR_STEP);
		iosSteps.add(OpenProgressMessages.RUN_UI_AUTOMATION_STEP);
		iosSteps.add(OpenProgressMessages.PROVISION_PROFILE_ON_DEVICE_STEP);
		iosSteps.add(OpenProgressMessages.PROVISION_PROFILE_ON_SERVER_STEP);
		iosSteps.add(OpenProgressMessages.CACHED_INSTRUMENTS_CONNECTION_STEP);
		iosSteps.add(OpenProgressMessages.PALTIEL_UPLOADED_STEP);
		iosSteps.add(OpenProgressMessages.INSTRUMENTS_CONNECTION_ESTABLISHED_STEP);
		iosSteps.add(OpenProgressMessages.UI_AUTOMATION_ENABLED_STEP);
		iosSteps.add(OpenProgressMessages.IOS_SCREEN_SERVER_STARTED_STEP);
		iosSteps.add(OpenProgressMessages.IOS_RUN_INJECTOR_STEP);
		iosSteps.add(OpenProgressMessages.WAKE_MONITOR_STEP);
		iosSteps.add(OpenProgressMessages.IOS_WAKE_SCREEN_STEP);
		iosSteps.addAll(imageSteps);
		
		wp8Steps.addAll(commonSteps);
		wp8Steps.add(OpenProgressMessages.WP8_CODED_UI_RUNNING_STEP);
		wp8Steps.addAll(imageSteps);
		
		stepsByDeviceType.put(DeviceType.ANDROID, androidSteps);
		stepsByDeviceType.put(DeviceType.IOS, iosSteps);
		// IOS and IOS_APP share one list, so both types count and report the same steps.
		stepsByDeviceType.put(DeviceType.IOS_APP, iosSteps);
		stepsByDeviceType.put(DeviceType.WP8, wp8Steps);
	}
	
	public DeviceOpenProgress(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public DeviceOpenProgress(DeviceType deviceType, ProgressListener progressListener) {
		this.deviceType = deviceType;
		this.progressListener = progressListener;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}
	
	/**
	 * Adds the common steps again on top of the device list, which already contains them: ANDROID
	 * gives 6 + 26 = 32, IOS or IOS_APP gives 6 + 23 = 29, WP8 gives 6 + 10 = 16, and any other
	 * type gives 6.
	 */
	private int totalSteps() {
		int deviceSpecificSteps = 0;
		if(deviceType == DeviceType.ANDROID) {
			deviceSpecificSteps = androidSteps.size();
		} else if(deviceType == DeviceType.IOS || deviceType == DeviceType.IOS_APP) {
			deviceSpecificSteps = iosSteps.size();
		} else if(deviceType == DeviceType.WP8) {
			deviceSpecificSteps = wp8Steps.size();
		}
		return (commonSteps.size() + deviceSpecificSteps);
	}
	
	/**
	 * Common steps give 0 to 5, and other steps give their position in the device list plus 6; for
	 * example, " 3.1 Local Device" on ANDROID gives 6 + 6 = 12. An unknown step gives -1 + 6 = 5
	 * for a mapped type and -1 otherwise.
	 */
	private int stepIndex(String stepName) {
		int stepIndex = commonSteps.indexOf(stepName);
		if(stepIndex != -1)
			return stepIndex;
		
		if(deviceType == DeviceType.ANDROID) {
			stepIndex = androidSteps.indexOf(stepName) + commonSteps.size();
		} else if(deviceType == DeviceType.IOS || deviceType == DeviceType.IOS_APP) {
			stepIndex = iosSteps.indexOf(stepName) + commonSteps.size();
		} else if(deviceType == DeviceType.WP8) {
			stepIndex = wp8Steps.indexOf(stepName) + commonSteps.size();
		}
		
		return stepIndex;
	}
	
	private String progressSuffix(String stepName) {
		int stepIndex = stepIndex(stepName);
		int totalSteps = this.totalSteps();
		return " (Step "+stepIndex+" of "+totalSteps+")";
	}
	
	// Drops a leading step number such as "3.1" from the step name
	private String stepName(String stepName) {
		if(stepName == null)
			return null;
		
		try {
			// After trimming, "\t 3.5 UI Automator Initialization" becomes " UI Automator
			// Initialization", keeping the space. An empty name, or a digit-led name with no
			// space, throws; the exception is logged and the name is returned trimmed only.
			stepName = stepName.trim();
			if(Character.isDigit(stepName.charAt(0))) {
				stepName = stepName.substring(stepName.indexOf(" "));
			}
		} catch(Exception e) {
			log.warn("Cannot extract step name for display in progress bar of open device", e);
		}
		return stepName;
	}
	
	/**
	 * The result is truncated toward zero: step 12 of 32 on ANDROID gives 37.5, reported as 37.
	 */
	private int progressPercent(String stepName) {
		int stepIndex = stepIndex(stepName);
		int totalSteps = totalSteps();
		return (int)(((double)stepIndex / totalSteps) * 100);
	}

	/**
	 * A null device is ignored; otherwise the step goes to that device's recorder, as in the other
	 * static report helpers.
	 */
	public static void reportStep(Device device, String step) {
		if (device == null)
			return;
		DeviceOpenProgress openProgress = device.getScreenRecorder();
		openProgress.updateProgress(step);
	}

	/**
	 * The listener is told first. The step then gets a fresh entry with value NOT_AVAILABLE and a
	 * start time, which replaces any earlier entry for the same step and so restarts its timing.
	 */
	public void updateProgress(String step) {
		if (progressListener != null) {
			progressListener.setProgressStat(progressPercent(step), stepName(step)+progressSuffix(step));
		}
		DeviceProperty deviceProperty = new DeviceProperty(step, OpenProgressMessages.NOT_AVAILABLE);
		deviceProperty.setStartTime(System.currentTimeMillis());
		properties.put(step, deviceProperty);
	}

	public static void reportProperty(Device device, String property, String value) {
		if (device == null)
			return;

		DeviceOpenProgress openProgress = device.getScreenRecorder();
		openProgress.putProperty(property, value, null, null);
	}
	
	public static void reportPropertyDetails(Device device, String property, String propertyValue, String details) {
		if (device == null)
			return;

		DeviceOpenProgress openProgress = device.getScreenRecorder();
		openProgress.putProperty(property, propertyValue, details, null);
	}
	
	public static void reportPropertyError(Device device, String property, String errorMsg, Exception exception) {
		if (device == null)
			return;

		DeviceOpenProgress openProgress = device.getScreenRecorder();
		openProgress.putProperty(property, errorMsg, null, exception);		
	}

	public void setPropertyValue(String property, String value) {
		this.putProperty(property, value, null, null);
	}
	
	public void setProperty(String property, String value, String details) {
		this.putProperty(property, value, details, null);
	}

	public void setPropertyError(String property, String value, Exception exception) {
		this.putProperty(property, value, null, exception);
	}

	private void putProperty(String property, String value, String details, Exception exception) {
		DeviceProperty oldProp = properties.get(property);
		// An exception with no message is replaced by a plain Exception whose message is the
		// original's simple class name, so a stored exception never has a null message.
		if(exception != null && exception.getMessage() == null) {
			exception = new Exception(exception.getClass().getSimpleName());
		}
		// An existing entry keeps its details and exception unless new non-null ones are given,
		// while its value is always overwritten.
		if (oldProp != null) {
			oldProp.setPropertyValue(value);
			if(details != null) {
				oldProp.setDetails(details);
			}
			if(exception != null) {
				oldProp.setException(exception);
			}
		} else {
			// A new entry stores only one extra; if both details and exception are given, details
			// wins.
			if(details == null && exception == null) {
				oldProp = new DeviceProperty(property, value);
			} else if(details != null) {
				oldProp = new DeviceProperty(property, value, details);
			} else if(exception != null) {
				oldProp = new DeviceProperty(property, value, exception);
			}
			properties.put(property, oldProp);
		}
		// Only entries started by updateProgress have a start time, so only they get a duration,
		// measured from that start to this latest update.
		if(oldProp != null && oldProp.getStartTime() != 0) {
			oldProp.setDuration(System.currentTimeMillis() - oldProp.getStartTime());
		}
	}

	public List<DeviceProperty> getProperties() {
		List<DeviceProperty> propList = null;
		propList = new LinkedList<DeviceProperty>();
		// Precondition: the device type must be ANDROID, IOS, IOS_APP or WP8, the only types with
		// a step list.
		List<String> steps = stepsByDeviceType.get(this.getDeviceType());
		for(String stepName : steps) {
			DeviceProperty prop = properties.get(stepName);
			// Steps never reported appear as NOT_AVAILABLE placeholders that are not stored, and
			// properties whose names are not in the step list are not returned.
			if (prop == null) {
				prop = new DeviceProperty(stepName, OpenProgressMessages.NOT_AVAILABLE);
			}
			propList.add(prop);
		}
		
		return propList;
	}
}
