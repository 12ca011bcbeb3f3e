/*
 * Builds a new Appium session on Android or iOS from the request's desiredCapabilities. Each
 * platform path copies the caps with trimmed keys, adds defaults, sets the project directory and
 * reporter, and checks the platform. It then stores a SessionState on the shared context, reports
 * and initializes the context, and applies device settings, which end by switching context and
 * launching the app. Any failure is rethrown as an STAppiumException that carries the report URL
 * when one is known. afterExecute closes the reporting group and, on failure, releases the client
 * and resets the session.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.config.ProductConfig;
import com.torlelin.image.agent.appium.AppiumCapability;
import com.torlelin.image.agent.appium.DeviceIdentity;
import com.torlelin.image.agent.appium.backend.context.AppContext;
import com.torlelin.image.agent.appium.backend.commands.CommandReporter;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.commands.device.OrientationCommand;
import com.torlelin.image.agent.appium.backend.commands.network.NetworkConditions;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.image.agent.appium.backend.session.SessionState;
import com.torlelin.image.agent.appium.backend.session2.BrowserFlags;
import com.torlelin.image.agent.appium.backend.session2.CapabilityDefaults;
import com.torlelin.image.agent.appium.backend.session2.CapabilityReader;
import com.torlelin.image.agent.appium.backend.session2.ReportOptions;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class CreateSessionCommand extends PlatformCommand {
	/**
	 * Set as the controller's default timeout, in milliseconds, at the end of device setup.
	 */
	private static final int DEFAULT_IMPLICIT_WAIT_MS = 1000;
    public static final String REPORT_URL_KEY = "reportUrl";
	/**
	 * Devices that report a major iOS version below this are forced onto UIAutomation.
	 */
	private static final int MIN_IOS_MAJOR_VERSION = 9;

	private void validatePlatform(Map<String, Object> desiredCapabilities, String requestedPlatform) {
		// A missing platformName becomes an empty string, so it fails the match and raises a
		// bad-parameters error.
		String platformName = desiredCapabilities.getOrDefault("platformName", "").toString().trim();
		String trimmedRequestedPlatform = requestedPlatform.trim();
		if (!platformName.equalsIgnoreCase(trimmedRequestedPlatform)) {
			DeviceIdentity deviceIdentity = new DeviceIdentity(desiredCapabilities);
			String deviceQuery = deviceIdentity.getDeviceQuery();
			throw STAppiumException.newBadParametersException(String.format("requested %s platform but specified a query for an %s device (query=%s)", platformName, trimmedRequestedPlatform, deviceQuery));
		}
	}

	@Override
	protected void executeAndroid() {
		Map<String, Object> desiredCapabilities = null;
		Map<String, Object> actualCapabilities = null;

		try {
		    Map<String, Object> userCaps = copyCapabilities(getMap("desiredCapabilities"));
			// Both variables point to the same map, so defaults and later additions are visible
			// through either one; userCaps stays without defaults and is used for the platform
			// check.
			actualCapabilities = desiredCapabilities = CapabilityDefaults.withDefaults(userCaps);
			setProjectDirectory(desiredCapabilities);
			Optional<String> testRunLevelReport = setupReporter(desiredCapabilities);
			// A report URL supplied by the user is kept; otherwise the reporter's URL is stored,
			// so it reaches the result and any error message.
			if (testRunLevelReport.isPresent() && !actualCapabilities.containsKey(REPORT_URL_KEY)) {
				actualCapabilities.put(REPORT_URL_KEY, testRunLevelReport.get());
			}

			validatePlatform(userCaps, "Android");

			// In grid mode, an existing session id from the context is passed on as the
			// chromeDriverSessionId capability.
			if (ProductConfig.macGridMode && contextType.getSessionId() != null) {
				actualCapabilities.put("chromeDriverSessionId", contextType.getSessionId());
			}

			final SessionState sessionCreated = new SessionState(actualCapabilities);
			// The session must be set before initContext, which reads its context to pick the
			// reported name.
			contextType.setSession(sessionCreated);
			session = sessionCreated;
			session.setContext(CapabilityReader.getDriverType(actualCapabilities));
			reportCapabilities(actualCapabilities);

			initContext(actualCapabilities);
			applyDeviceSettings(actualCapabilities);
			// The device is woken after settings are applied and the app is launched, before the
			// capabilities become the result.
			controller.deviceAction("wake");
			setResult(actualCapabilities);
		} catch (STAppiumException e) {
			// actualCapabilities is null when the failure came before defaults were applied, and
			// then no URL is appended.
			appendReportUrl(actualCapabilities, e);
			throw e;
		} catch (Exception e) {
			_log.error(e.getMessage(), e);
			// Any other exception is logged and wrapped as a session-not-created error that keeps
			// its message.
			STAppiumException commandException = STAppiumException.newSessionNotCreateException(e.getMessage());
			appendReportUrl(actualCapabilities, commandException);
			throw commandException;
		}
	}

    private boolean shouldSetReportUrl(Optional<String> testRunLevelReport, Map<String, Object> actualCapabilities) {
        return testRunLevelReport.isPresent() && !actualCapabilities.containsKey(REPORT_URL_KEY);
    }

    @Override
	protected void executeIOS() {
		Map<String, Object> desiredCapabilities = null;
		Map<String, Object> actualCapabilities = null;
		try {
			Map<String, Object> userCaps = copyCapabilities(getMap("desiredCapabilities"));
            actualCapabilities = desiredCapabilities = CapabilityDefaults.withDefaults(userCaps);
            setProjectDirectory(desiredCapabilities);
			Optional<String> testRunLevelReport = setupReporter(desiredCapabilities);
			if (shouldSetReportUrl(testRunLevelReport, actualCapabilities)) {
                actualCapabilities.put(REPORT_URL_KEY, testRunLevelReport.get());
			}
			validatePlatform(userCaps, "iOS");
            // Must run before the driver type is read, because it may overwrite automationName
            // based on the device version.
            setAutomationName(actualCapabilities); // <--- automation name

            // driver name
            AppContext driverType = CapabilityReader.getDriverTypeWithFlag(actualCapabilities, CapabilityReader.isUiAutomation(actualCapabilities));
            final SessionState sessionCreated = new SessionState(actualCapabilities);
            contextType.setSession(sessionCreated);
			sessionCreated.setContext(driverType);
			session = sessionCreated;

			reportCapabilities(actualCapabilities);

			initAutomation(actualCapabilities); // <--- report driver name
			initContext(actualCapabilities); // <--- report context type

			// The final caps are checked against the user's own caps, so under UIAutomation only
			// alert options the user set explicitly are rejected.
			applyAlertSettings(actualCapabilities, userCaps);
			applyDeviceSettings(actualCapabilities);
			setResult(actualCapabilities);
        } catch(STAppiumException e) {
			appendReportUrl(actualCapabilities, e);
			throw e;
        } catch (Exception e) {
			_log.error(e+"", e);
			STAppiumException commandException = STAppiumException.newSessionNotCreateException(e.getMessage());
			appendReportUrl(actualCapabilities, commandException);
			throw commandException;
		}
	}

    private void appendReportUrl(Map<String, Object> desiredCapabilities,
			STAppiumException commandException) {
        // Example: with reportUrl set to a value r, the message gains '(reportUrl=r)'; an empty or
        // missing URL leaves the message unchanged.
        if (desiredCapabilities == null) {
            return;
        }
        String reportUrl = desiredCapabilities.getOrDefault(REPORT_URL_KEY, "").toString();
        if (!reportUrl.isEmpty()) {
        	commandException.appendMessage("(" + REPORT_URL_KEY + "=" + reportUrl + ")");
		}
	}

	private void initContext(Map<String, Object> desiredCapabilities) {
		BrowserFlags browserFlags = CapabilityReader.getBrowserFlags(desiredCapabilities);
		String context = session.getContext().getAppiumName();
		// A web context on a Chrome browser is reported as CHROMIUM instead of the context's
		// Appium name.
		if(browserFlags.isChromeBrowser && session.getContext().isWeb()) {
			context = "CHROMIUM";
		}
		CommandReporter.reportCommand(controller, "Init Context [" + context + "]", true, context, false);
	}

	private void initAutomation(Map<String, Object> desiredCapabilities) {
		String driverName;
		// UIAutomation when the caps say so, and XCUITest in every other case.
		if (CapabilityReader.isUiAutomation(desiredCapabilities)) {
			driverName = AutomationNames.UIAUTOMATION_NAME;
		} else {
			driverName = AutomationNames.XCUITEST_NAME;
		}
		CommandReporter.reportCommand(controller, "Init Automation [" + driverName + "]", true, driverName, false);
	}

	private void reportCapabilities(Map<String, Object> desiredCapabilities) {
		// Capabilities are reported only when report options exist; reporting a copy lets the
		// password be dropped without touching the session's caps.
		CapabilityReader.getReportOptions(desiredCapabilities).ifPresent(o -> {
			Map<String, Object> capsToReport = new HashMap<>(desiredCapabilities);
			capsToReport.remove(AppiumCapability.PASSWORD.capName); // masked capability
			controller.addCapabilitiesToReport(capsToReport);
			CommandReporter.reportCommand(controller, "Init Actual Capabilities", true, capsToReport, false);
		});
	}

	private Map<String, Object> copyCapabilities(Map<String, Object> desiredCapabilities) {
		Map<String, Object> caps = new HashMap<>();
		// Keys are trimmed, so ' platformName ' and 'platformName' read the same; if two keys trim
		// to the same text, one value overwrites the other.
		desiredCapabilities.entrySet().forEach(e -> caps.put(e.getKey().trim(), e.getValue()));
		return caps;
	}

	private void applyAlertSettings(Map<String, Object> actualCapabilities, Map<String, Object> desiredCapabilities) {
		boolean isUiAutomation = CapabilityReader.isUiAutomation(actualCapabilities);
		boolean hasAutoAccept = CapabilityReader.hasCapability(desiredCapabilities, AppiumCapability.AUTO_ACCEPT_ALERTS);
		boolean hasAutoDismiss = CapabilityReader.hasCapability(desiredCapabilities, AppiumCapability.AUTO_DISMISS_ALERTS);
		boolean autoAccept = CapabilityReader.getBoolean(actualCapabilities, AppiumCapability.AUTO_ACCEPT_ALERTS);
		boolean autoDismiss = CapabilityReader.getBoolean(actualCapabilities, AppiumCapability.AUTO_DISMISS_ALERTS);

		// Under UIAutomation, setting either alert capability fails session creation; setting both
		// to true fails under any automation.
		String errorMsg = "cannot set capability '%s' to '%s', this capability supported only on iOS 9 and higher.";
		if (isUiAutomation && hasAutoAccept) {
			throw STAppiumException.newSessionNotCreateException(String.format(errorMsg, AppiumCapability.AUTO_ACCEPT_ALERTS.capName, String.valueOf(autoAccept)));
		}
		if (isUiAutomation && hasAutoDismiss) {
			throw STAppiumException.newSessionNotCreateException(String.format(errorMsg, AppiumCapability.AUTO_DISMISS_ALERTS.capName, String.valueOf(autoDismiss)));
		}
		if (autoAccept && autoDismiss) {
			throw STAppiumException.newSessionNotCreateException("Cannot set both capabilities '" + AppiumCapability.AUTO_ACCEPT_ALERTS.capName + "' and '" + AppiumCapability.AUTO_DISMISS_ALERTS.capName + "' simultaneously to true");
		}
		if (autoAccept) {
			// The property is written false and then true, so it ends as true.
			controller.setProperty("ios.auto.accept.alerts", "false");
			controller.setProperty("ios.auto.accept.alerts", "true");
		}
		if (autoDismiss) {
			controller.setProperty("ios.auto.dismiss.alerts", "false");
			controller.setProperty("ios.auto.dismiss.alerts", "true");
		}
	}

	public int getDeviceMajorVersion() {
		try {
			Map<String, Object> deviceProperties = (Map<String, Object>) controller.getDeviceProperty("device.version");
			String version = (String) deviceProperties.get("text");
			// For a version text such as '12.4.1' this takes '12' and returns 12; any failure,
			// including missing or non-numeric text, returns -1.
			String majorVer = version.split("\\.")[0].trim();
			return Integer.parseInt(majorVer);
		} catch (Exception e) {
			_log.error("Failed to get device platform version, " + e.getStackTrace() );
			return -1;
		}
	}

	private static boolean isUiAutomation(String automationName) {
		// True for either known name, so a user-chosen UIAutomation or XCUITest is kept and any
		// other value is replaced by XCUITest.
		return AutomationNames.UIAUTOMATION_NAME.equalsIgnoreCase(automationName)
				|| AutomationNames.XCUITEST_NAME.equalsIgnoreCase(automationName);
	}

	private void setAutomationName(Map<String, Object> desiredCapabilities) {

		int majorVer = getDeviceMajorVersion();
		// A result of -1 from a failed lookup skips this branch; for example, major version 8
		// forces UIAutomation, while 9 and above fall through.
		if ( majorVer > 0 && majorVer < MIN_IOS_MAJOR_VERSION){
			desiredCapabilities.put(AppiumCapability.AUTOMATION_NAME.capName, AutomationNames.UIAUTOMATION_NAME);
            return;
		}

		if(!isUiAutomation(CapabilityReader.getAutomationName(desiredCapabilities))) {
			desiredCapabilities.put(AppiumCapability.AUTOMATION_NAME.capName, AutomationNames.XCUITEST_NAME);
		}
	}

	private void applyDeviceSettings(Map<String, Object> desiredCapabilities) {
		// Each extra capability is set as a controller property on its own, and a failing one is
		// logged while the rest still apply.
		CapabilityReader.getExtraCapabilities(desiredCapabilities).forEach((k,v) -> {
            try {
                controller.setProperty(k, v);
            } catch(Exception e) {
                _log.error(""+e, e);
            }
		});

		CapabilityReader.getOrientation(desiredCapabilities).ifPresent(o -> OrientationCommand.setOrientation(controller, o));
		// A profile named in the caps is applied with zero duration, after which the session is
		// closed.
		CapabilityReader.getNvProfile(desiredCapabilities).ifPresent(profile -> {
			NetworkConditions.setDefaultProfile(controller, profile);
			session.close();
		});

		// The device category is stored in the caps, or only logged when the lookup fails.
		addDeviceCategory(desiredCapabilities, "device.category");

		_log.info("implicit wait " + "default timeout is: " + DEFAULT_IMPLICIT_WAIT_MS + " [ms]");
		controller.setDefaultTimeout(DEFAULT_IMPLICIT_WAIT_MS);

		// The raw request's desired entry is copied into the caps, which later also serve as the
		// command's result.
		desiredCapabilities.put("desired", getMap("desiredCapabilities").get("desired"));
		// Switching to the session's context must come before launching the app. A Chrome browser
		// session skips the launch, and a failed launch aborts creation with its message.
		contextType.createCommand(DriverCommand.SWITCH_TO_CONTEXT, ImmutableMap.of("name", session.getContext().getAppiumName())).execute();
		if (!CapabilityReader.isChromeBrowser(desiredCapabilities)) {
			CommandResult launchAppResult = contextType.createCommand(DriverCommand.LAUNCH_APP).execute();
			if (!launchAppResult.isSuccess()) {
				throw STAppiumException.newSessionNotCreateException(launchAppResult.getMessage());
			}
		}
	}

	private void addDeviceCategory(Map<String, Object> desiredCapabilities, String...propertyNames) {
		for (String propertyName : propertyNames) {
			try {
				Map<String, Object> properties = (Map<String, Object>) controller.getDeviceProperty("device.category");
				desiredCapabilities.put(propertyName, properties.get("text").toString());
			}catch (Exception ex) {
				_log.warn("Failed to get device property '" + propertyName + "'", ex);
			}
		}
	}

	private void setProjectDirectory(Map<String, Object> actualCapabilities) {
		// Set only when the caps name a project base directory.
		CapabilityReader.getProjectBaseDirectory(actualCapabilities).ifPresent(b -> {
			_log.info("setting project base directory: " + b);
			controller.setProjectBaseDirectory(b);
		});
	}

	private Optional<String> setupReporter(Map<String, Object> desiredCapabilities) {
		Optional<ReportOptions> reportOpts = CapabilityReader.getReportOptions(desiredCapabilities);
		// With report options, the reporter is configured and a step group is opened, which
		// afterExecute later stops; the reporter's text is returned as the report URL.
		if (reportOpts.isPresent()) {
			ReportOptions opts = reportOpts.get();
			_log.info("set reporter directory: " + opts.directory);
			_log.info("set reporter format: " + opts.format);
			_log.info("set test name: " + opts.testName);
			Map<String, Object> result = (Map<String, Object>) controller.setReporter(opts.format, opts.directory, opts.testName);
			controller.setShowReport(true);
			String platformName = String.valueOf(desiredCapabilities.get("platformName"));
			controller.startStepsGroup("New Session [" + platformName + "]");
			return Optional.ofNullable(String.valueOf(result.get("text")));
		} else {
			// Without reporting, report output and pass images are turned off and the speed is set
			// to FAST.
			_log.info("not using report");
			controller.setShowReport(false);
			controller.setShowPassImageInReport(false);
			controller.setSpeed("FAST");
			return Optional.empty();
		}
	}

	@Override
	protected void afterExecute(CommandResult result) {
		// Here, whether reporting is used is decided from the request's own caps.
		Map<String, Object> desiredCapabilities = getMap("desiredCapabilities");
		boolean usingReporter = CapabilityReader.getReportOptions(desiredCapabilities).isPresent();
		if (result.isSuccess()) {
			if (usingReporter) {
				controller.stopStepsGroup(); // New Session Context ...
				controller.setShowReport(false);
			}
		} else {
			// On failure, the session is closed if needed and the error is reported and the report
			// generated, before the client is released and the session reset.
			closeIfNeeded();
			if (usingReporter) {
				CommandReporter.reportCommand(controller, "Error", false, result.getMessage(), false);
				controller.stopStepsGroup(); // New Session Context ...
				controller.setShowReport(false);
				controller.generateReport(false);
			}
			controller.releaseClient();
			contextType.resetSession();
		}
	}
}
