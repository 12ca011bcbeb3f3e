/*
 * Holds the text of every open-device step, property and value. DeviceOpenProgress uses each
 * string both as the displayed label and as the map key of its entry.
 */
package com.torlelin.device;

public class OpenProgressMessages {
	public static final String SUCCESS = "Success";
	public static final String FAILURE = "Failure";
	/**
	 * DeviceOpenProgress gives this value to a step when the step starts and to steps that were
	 * never reported.
	 */
	public static final String NOT_AVAILABLE = "Not Available";
	/**
	 * Has no leading number, so stepName in DeviceOpenProgress shows it unchanged.
	 */
	public static final String CLOUD_SERVER_CONNECTIVITY = "Cloud Server Connectiivity";
	public static final String DEVICE_HOST_CONNECTIVITY = "Device Host Machine Connectivity";
	/**
	 * Each step string must be distinct, since two constants with the same text would share one
	 * entry in the report.
	 */
	public static final String VALIDATE_RESERVATION_STEP = "1. Validate Device Reservation";
	public static final String VALIDATE_LICENSE_STEP = "2. Validate License";
	public static final String INIT_INJECTOR_FIRST_TRY_STEP = "3. Init Injector - 1st try";
	public static final String INIT_INJECTOR_SECOND_TRY_STEP = "3. Init Injector - 2nd try";
	/**
	 * These three come after each device type's own steps, at the end of its list.
	 */
	public static final String GET_DEVICE_IMAGE_STEP = "Get Device Image";
	public static final String SCREEN_QUALITY_PROPERTY = "Screen Quality (0-100)";
	public static final String BANDWIDTH_PROPERTY = "Bandwidth (KB/Sec)";
	
	/**
	 * Leading spaces and tabs are trimmed off for the progress label but stay part of the key, so
	 * changing them changes which entry a report updates.
	 */
	public static final String LOCAL_DEVICE_STEP = " 3.1 Local Device";
	public static final String ADD_REMOTE_AGENT_STEP = " 3.2 Add Remote Agent";
	public static final String FIND_BRIDGE_STEP = " 3.3 Find Bridge";
	public static final String INIT_MULTIPLIER_STEP = "\t 3.4 Init Multiplier";
	public static final String UI_AUTOMATOR_INIT_STEP = "\t 3.5 UI Automator Initialization";
	/**
	 * The number is dropped for display, so this reads " Create Automator - 1st try" in the
	 * progress bar.
	 */
	public static final String CREATE_AUTOMATOR_FIRST_TRY_STEP = "\t \t3.5.1 Create Automator - 1st try";
	public static final String INIT_AUTOMATOR_FIRST_TRY_STEP = "\t \t3.5.2 Init Automator - 1st try";
	/**
	 * Shares its number with INSTALLING_UIAUTOMATOR_STEP, but the texts differ, so the two stay
	 * separate entries.
	 */
	public static final String PUSH_UIAUTOMATOR_FILE_STEP = " 3.5.2.1 Push UIAutomator file";
	public static final String INSTALLING_UIAUTOMATOR_STEP = " 3.5.2.1 Installing UIAutomator";
	public static final String SCREEN_SERVER_STARTED_STEP = " 3.5.2.2 Screen Server Started";
	public static final String CREATE_AUTOMATOR_SECOND_TRY_STEP = "\t \t3.5.1 Create Automator - 2nd try";
	public static final String INIT_AUTOMATOR_SECOND_TRY_STEP = "\t \t3.5.2 Init Automator - 2nd try";
	public static final String CREATE_INJECTOR_STEP = "\t \t3.5.3 Create Injector";
	public static final String WRITE_FILE_SD_CARD_STEP = "\t 3.6 Write File to SD Card";
	public static final String CREATE_NEW_INJECTOR_STEP = "\t 3.7 Create New Injector";
	public static final String INSTRUMENTATION_CONNECTION_STEP = " 3.8 Instrumentation connection";
	public static final String RUN_INJECTOR_STEP = "\t 3.9 Run Injector";
	public static final String WAKE_SCREEN_STEP = "\t3.10 Wake Screen";
	
	public static final String CREATE_UIAUTOMATOR_ON_AGENT_STEP = "1. Create uiautomator on agent";
	public static final String INIT_WAKE_MONITOR_STEP = "2, Init uiautomator wake monitor";
	public static final String INIT_MONITOR_LISTENER_STEP = "3. Init uiautomator monitor listener";
	public static final String INIT_SCREEN_LISTENER_STEP = "4. Init uiautomator screen listener";
	
	/**
	 * The iOS list uses these in place of the Android steps; this text differs from
	 * FIND_BRIDGE_STEP, so the iOS and Android bridge steps are separate keys.
	 */
	public static final String IOS_FIND_BRIDGE_STEP = "\t3.1 Find Bridge";
	public static final String GET_HOST_PROPERTIES_STEP = "\t3.2 Get Host Properties";
	public static final String IOS_CREATE_INJECTOR_STEP = "\t3.3 Create Injector";
	public static final String RUN_UI_AUTOMATION_STEP = "\t3.4 Run UI automation";
	public static final String PROVISION_PROFILE_ON_DEVICE_STEP = "\t3.4.1 Provision Profile Exists on the device";
	public static final String PROVISION_PROFILE_ON_SERVER_STEP = "\t3.4.2 Provision Profile Exists on the server";
	public static final String CACHED_INSTRUMENTS_CONNECTION_STEP = "\t3.4.3 Get cached instruments connection";
	public static final String PALTIEL_UPLOADED_STEP = "\t3.4.4 Paltiel Uploaded to Device Host Machine";
	public static final String INSTRUMENTS_CONNECTION_ESTABLISHED_STEP = "\t3.4.5 Instruments Connection Established";
	public static final String UI_AUTOMATION_ENABLED_STEP = "\t3.4.6 UI Automation is Enabled";
	public static final String IOS_SCREEN_SERVER_STARTED_STEP = "\t3.4.7 Screen Server Started";
	public static final String IOS_RUN_INJECTOR_STEP = "\t3.5 Run Injector";
	public static final String WAKE_MONITOR_STEP = "\t3.6 Wake Monitor";
	public static final String IOS_WAKE_SCREEN_STEP = "\t3.7 Wake Screen";
	
	/**
	 * The only step specific to WP8.
	 */
	public static final String WP8_CODED_UI_RUNNING_STEP = "3.1 Coded UI test is running on device";

}
