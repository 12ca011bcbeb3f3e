/*
 * Enumerates configuration keys, each paired with a ValueValidator that fixes its default and
 * decides which strings are valid. A reader looks up the raw string stored under a constant's key
 * and passes it to one of the validateOrGetDefault methods. Null stands for an unset key and
 * yields the default, while an invalid string only logs a warning and is still returned or parsed.
 * The boolean and integer readers also catch InternalException, log it with the offending string
 * and return the default.
 */
package com.torlelin.imagestudio.model;

import static com.torlelin.utils.CommonFuncs.parseBooleanOr;
import static com.torlelin.utils.CommonFuncs.parseIntOr;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.ios.CompressionMethod;
import com.torlelin.image.agent.InternalException;

import org.apache.log4j.Logger;

public enum ProjectProperty {
	/**
	 * Each constant pairs a key string with a validator: BooleanValues(x) accepts "true" or
	 * "false" with default x, and IntegerRangeValues(d, min) takes the default first, then an
	 * inclusive minimum, leaving the top at Integer.MAX_VALUE.
	 */
	ENABLE_IOS_IMAGES_CACHING_ALGORITHM("enable.ios.images.caching", new BooleanValues(true)),

    /**
     * Accepts any int from 0 up; an unset key reads as 2000.
     */
    LAUNCH_WAIT_FOR_APP_IN_MILLISECONDS("launch.wait.for.app.in.milliseconds", new IntegerRangeValues(2000, 0)),
    
    INSTRUMENTATION_SECURITYMODE("instrumentation.disable_security_mode", new BooleanValues(true)),
    INSTRUMENTATION_NEW_VERSION("instrumentation.use_new_instrumentation", new BooleanValues(false)),
    NETWORK_SERVER("network.server", new StringValues(null)),
    LANG_PROPERTIES_ESCAPE_CHARACTERS("lang.properties.escape.characters", new BooleanValues(true)),
    CAMERA_MOCK_TARGET_FOLDER("camera.mock.destination", new IntegerRangeValues(0, 1)),
    UPDATE_DEVICE_INTERACTIONS_INTERVAL("update.device.interactions.interval", new IntegerRangeValues(5, 1)),
    /**
     * Default 30; strings below 5 draw a warning when validated.
     */
    POLLING_LICENSE_EXPIRATION_INFO_INTERVAL("polling.license.expiration.interval", new IntegerRangeValues(30, 5)),
    POLLING_LICENSE_ACCESS_INFO_INTERVAL("polling.license.access.interval", new IntegerRangeValues(30000, 0)),
    POLLING_USER_INFO_INTERVAL("polling.user.info.interval", new IntegerRangeValues(10000, 5000)),
    REQUEST_ATTEMPTS("cloud.server.request.timeout.limit", new IntegerRangeValues(4, 3)),
    REQUEST_TIME_OUT_INTERVAL("cloud.server.request.timeout.interval", new IntegerRangeValues(4500, 1000)),
    CLOUD_SERVERS_CONNECTIVITY_PERIOD("cloud.servers.connectivity.period", new IntegerRangeValues(3000, 1000)),
    POLLING_DEVICES_INFO_INTERVAL("cloud.server.poll.interval", new IntegerRangeValues(5000, 1000)),
    POLLING_CONFIGURATION_INTERVAL("cloud.server.configuration.interval", new IntegerRangeValues(60, 1000)),
    MONITOR_CLOUD_CONNECTIVITY_INTERVAL("cloud.server.connectivity.interval", new IntegerRangeValues(3000, 1000)),
    POLLING_APPLICATIONS_INFO_INTERVAL("cloud.server.apps.interval", new IntegerRangeValues(10000, 1000)),
    POLLING_NV_PROFILES_INFO_INTERVAL("collect.profile.names.interval", new IntegerRangeValues(10000, 2000)),
    POLLING_SIM_CARD_INFO_INTERVAL("collect.sim.card.interval", new IntegerRangeValues(10000, 2000)),
    POLLING_SIM_CARD_INTERVAL("collect.sim.info.interval", new IntegerRangeValues(10000, 2000)),
    SIM_CARD_SERVICE_COMPONENT_ENABLE("mssb.component.enable", new BooleanValues(false)),
    ANDROID_INSTRUMENTATION_CAMERA("android.instrumentation.camera", new BooleanValues(false)),
    MAX_EVENT_LOG_SIZE("max.event.log.size", new IntegerRangeValues(20000, 100000)),
    ENABLE_ANDROID_REMOTE_DEBUG("allow.cloud.android.debug",new BooleanValues(true)),
    MANUAL_ALLOW_LOCAL_DEVICES("local_manual_new_robin", new BooleanValues(false)),
    DROP_IMAGES("drop.images", new BooleanValues(false)),
    MANUAL_EXECUTE_ADB_PORT_FORWARD("adb.port.forward",new BooleanValues(false)),
    ADD_FAIL_SCENE("add.fail.scene", new BooleanValues(true)),
   
    IOS_ESCAPE_NON_INSTRUMENTED_DUMP_ATTRIBUTES("ios.non-instrumented.dump.escape.attributes", new BooleanValues(false)),
    IOS_NON_INSTRUMENTED_DUMP_PARAMETERS("ios.non-instrumented.dump.parameters", new StringValues(null)),
    IOS_NON_INSTRUMENTED_DUMP_NODE_BASED_BUNDLE("ios.non-instrumented.dump.node-based.bundle", new StringValues(null)),
    XC_ELEMENT_TYPE_INCLUDE("xcelement.type.include", new BooleanValues(true)),
    SAFARI_WAIT_FOR_PAGE_LOAD_AFTER_LAUNCH("ios.safari.launch.timeout", new IntegerRangeValues(40000, 1)),
    ASSERT_ELEMENT_DIMENSION("assert.element.dimension", new BooleanValues(true)),
    ELEMENT_IDLE_TIMEOUT("element.idle.timeout", new IntegerRangeValues(1500, 0)),
    ASSERT_ELEMENT_IDLE("assert.element.idle", new BooleanValues(false)),
    FAST_PASTE("fast.paste", new BooleanValues(false)),
    ADB_RECOVERY("adb.recovery", new BooleanValues(false)),
    MOBILE("mobile", new BooleanValues(false)),
    SHRINK_REPORT_IMAGE("shrink.report.image", new BooleanValues(true)),
    /**
     * 3*60*1000 evaluates to 180000, the default; the minimum is 0.
     */
    MAC_DISTURBANCE_PERIOD("mac.disturbance", new IntegerRangeValues(3*60*1000, 0)),
    MANUAL_MULTI_TAB("manual.multi.tab", new BooleanValues(false)),
    MAX_SCENES("max.scenes", new IntegerRangeValues(999, 0)),
    TOP_VERSION("top.version", new StringValues("")),
    /**
     * Both default and minimum are 0, so any non-negative int passes.
     */
    JS_NAP_TIME("js.nap.time", new IntegerRangeValues(0, 0)),
    DEVICE_RESERVATION_ENDS_SOON_TIME_BEFORE_FIRST_WARNING_IN_MINUTES("device.reservation.ends.soon.time.before.first.warning.in.minutes", new IntegerRangeValues(10, 2)),
    
    /**
     * Default 25*1024*1024 = 26214400 and minimum 10*1024*1024 = 10485760, both well inside int
     * range.
     */
    IOS_FAST_MAC_SCREENSHOT_CACHE_SIZE("ios.fast.mac.screenshot.cache.size", new IntegerRangeValues(25*1024*1024, 10*1024*1024)),
    /**
     * The three-argument form bounds valid values to 0 through 255 with default 1, so "256" draws
     * a warning.
     */
    IOS_FAST_MAC_SCREENSHOT_WINDOW_SIZE("ios.fast.mac.screenshot.window.size", new IntegerRangeValues(1, 0, 255)),
    IOS_FAST_MAC_SCREENSHOT_FREE_MEM_IF_LEFT_LESS("ios.fast.mac.screenshot.free.mem.if.left.less", new IntegerRangeValues(0, 0)),
    IOS_FAST_MAC_SCREENSHOT_RETRIES_IN_TRANSITION("ios.fast.mac.screenshot.retries.in.transition", new IntegerRangeValues(1, 1)),
    IOS_FAST_MAC_SCREENSHOT_STAGE("ios.fast.mac.screenshot.stage", new IntegerRangeValues(50, 1)),
    /**
     * Bounded to 0 through 100, default 0.
     */
    IOS_FAST_MAC_SCREENSHOT_TRANSITION_THRESHOLD("ios.fast.mac.screenshot.transition.threshold", new IntegerRangeValues(0, 0, 100)),
    IOS_FAST_MAC_SCREENSHOT_ABSORB_FRAME_TIMEOUT("ios.fast.mac.screenshot.absorb.frame.timeout", new IntegerRangeValues(0, 0)),
    IOS_FAST_MAC_SCREENSHOT_SAVE_CHUNKS("ios.fast.mac.screenshot.save.chunks", new BooleanValues(true)),
    /**
     * Valid strings are the toString forms of three CompressionMethod constants; the ZIP form is
     * the default string, handled by StringListValues.
     */
    IOS_FAST_MAC_SCREENSHOT_COMPRESSION_METHOD("ios.fast.mac.screenshot.compression.method",
                                               new StringListValues(new String[]{
                                                   CompressionMethod.NO_COMPRESSION.toString(),
                                                   CompressionMethod.ZIP.toString(),
                                                   CompressionMethod.JPEG.toString()
                                               },
                                                   CompressionMethod.ZIP.toString())),
    /**
     * Default 10*60*1000 = 600000 with minimum 2*60*1000 = 120000.
     */
    IOS_SIMULATOR_INIT_TIMEOUT_INTERVAL("ios.simulator.init.timeout.interval", new IntegerRangeValues(10*60*1000, 2*60*1000)),
    IOS_SIMULATOR_SHOW_NATIVE_UI("ios.simulator.show.native.ui", new BooleanValues(false)),
    IOS_SIMULATOR_SLEEP_BEFORE_FIRST_LAUNCH("ios.simulator.sleep.before.first.launch", new IntegerRangeValues(5*1000, 0)),
    IOS_CLOSE_KEYBOARD_SHOULD_BE_FORCED("ios.close.keyboard.should.be.forced", new BooleanValues(false)),
    STLOGGER_ENABLEMENT("stlogger.enablement", new StringValues("")),
    DEVICE_RESERVATION_ENDS_SOON_TIME_BEFORE_SECOND_WARNING_IN_MINUTES("device.reservation.ends.soon.time.before.second.warning.in.minutes", new IntegerRangeValues(5, 1)),
    DEVICE_LOCATION("location.dialog.initial", new StringValues("0.0;0.0")),
    MAC_TOFRONT_DISABLE("mac.tofront.disable", new BooleanValues(false)),
    OPEN_DEVICE_ON_RESERVE("open.device.on.reserve", new BooleanValues(true)),
    KEEP_RESERVE_DIALOG_OPEN("keep.reserve.dialog.open", new BooleanValues(false)),
    DBG_OVERRULE_ACCESS_IN_COMMAND_STATUS("dbg.overrule.access.in.command.status", new BooleanValues(false)),
    /**
     * Default 120000, minimum 5000.
     */
    IOS_DEVICE_LOG_TIMEOUT("ios.device.log.timeout", new IntegerRangeValues(2*60*1000, 5*1000)),
    WORK_ONLY_LOCALLY("work.only.locally", new BooleanValues(false)),
    ADVANCED_DEVICE_TABLE_VIEW_MODE("advanced.device.table", new BooleanValues(false)),
    SUSPEND_FLOATING_DIALOG("suspend.floating.dialog", new BooleanValues(false)),
    IOS_ELEMENTSENDTEXT_ACTION_FIRE("ios.elementsendtext.action.fire", new BooleanValues(false)),
    IOS_COLLECT_LOGS("ios.collect.logs", new BooleanValues(true)),
    PRINT_DEVICE_LOG_INTO_APP_LOG("device.log.in.app.log", new BooleanValues(false)),
    IOS_FORCE_MAY_FLY_ON_INIT("ios.force.mayfly.on.init", new BooleanValues(false)),
    IOS_SCREENSHOTER_USE_PALTIELX("ios.screenshoter.use.paltielx", new BooleanValues(true)),
    /**
     * The default is computed once, from two static ProductConfig flags, when this enum is
     * initialized; BooleanValues keeps it in a final field, so later changes to the flags leave it
     * as it was.
     */
    MONITORING_DISABLE("monitoring.disable", new BooleanValues(ProductConfig.onlyMode || ProductConfig.macGridMode)),
    IOS_PALTIELEX_SCREENSHOTER_SCALE_FACTOR("ios.paltielx.screenshoter.scale.factor", new StringValues("")),
    
    JIRA_CONNECT_TIMEOUT("jira.connect.timeout", new IntegerRangeValues(30*1000, 0)),
    JIRA_READ_TIMEOUT("jira.read.timeout", new IntegerRangeValues(20*1000, 0)),
    EXPERIBROWSER_DEFAULT("use.simple.browser", new BooleanValues(false)),
    LICENSE_USE_BROADCAST("license.use.broadcast", new BooleanValues(false)),
    SELECT_DEVICE_CHECKBOX("select.device.checkbox", new BooleanValues(true)),
    TRUSTSTORE_PATH("truststore.path", new StringValues(null)),
    TRUSTSTORE_PASSWORD("truststore.password", new StringValues("")),
    /**
     * Six accepted strings with "true" as default; reading it as a boolean goes through
     * StringListValues, which parses the default string with parseBooleanOr.
     */
    WP_NONINSTRUMENTED_MODE("WPDevice.nonInstrumented.objects", new StringListValues(new String[] { "enable", "true", "disable", "false", "short", "thin"}, "true")),
    DISABLE_DEBUG_MODE("disable.debug.mode", new BooleanValues(false)),
    CAPTURE_DEVICE_SCREEN("capture.device.screen", new BooleanValues(true)),
    ENABLE_VIDEO_CAPTION("enable.video.caption", new BooleanValues(true)),
    USE_OLD_OCR("use.old.ocr", new BooleanValues(false)),
    /**
     * Default 240*1000 = 240000, minimum 0; lookups use the key text exactly as written here.
     */
    APP_INSTALL_TIMEOUT_MS("app.isntall.timeout.ms", new IntegerRangeValues(240*1000, 0)),
    WEBDUMP_INCLUDE_ZERO_ELEMENTS("webdump.include.zero.elements", new BooleanValues(false)),
    TRACE_MINICAP("minicap.trace", new BooleanValues(false)),
    MINICAP_SEND_WHOLE_SCREENS("minicap.send.whole.screens", new BooleanValues(false)),
    LICENSE_EXPIRATION_WARNING_PERIOD_DAYS("license.expiration.warning.period.days", new IntegerRangeValues(60, 1)),
    MONITOR_BATTERY("monitor.battery", new BooleanValues(true)),
    MONITOR_BATTERY_DETAILED_LOG("monitor.battery.detailed.log", new BooleanValues(false)),
    UIAUTOMATOR_ENABLE("automator.enable", new BooleanValues(true)),
    UIAUTOMATOR_AGENT_SUPPORT("automator.agent.support", new BooleanValues(true)),
    /**
     * Only "http", "stream" or "websocket" pass validation; the default is "http".
     */
    CLOUD_REMOTE_API_TYPE("cloud.remote.api.type", new StringListValues(new String[]{"http", "stream", "websocket"}, "http")),
    SPLIT_VIEW_DUMP_IOS("split.view.dump.ios", new BooleanValues(false)),
    INCLUDE_WEB_PARENTHIDDEN("include.web.parenthidden", new BooleanValues(false)),
    OBJECTSPY_SELECT_IGNOREPARENTS("objectspy.select.ignoreparents", new BooleanValues(true)),
    USE_NEW_UIAUTOMAOTR("use.new.uiautomator", new BooleanValues(false)),
    DUMP_ATTRS_PER_CODE_LOC("dump.attrs.per.code.loc", new StringValues(null)),
    ELEMENT_VISIBILITY_LEVEL("element.visibility.level", new StringValues(null)),
    /**
     * The semicolon closes the constant list so the fields, constructor and methods can follow.
     */
    ;
    /**
     * One log4j logger carries the validation warnings and parse errors of all constants.
     */
    private static Logger _log = Logger.getLogger(ProjectProperty.class);

    /**
     * Every constant above passes a non-null validator, which isValidValue depends on since it
     * calls it without a null check.
     */
    private final ValueValidator values;
	private final String key;

    ProjectProperty(String key, ValueValidator values) {
        this.key = key;
        this.values = values;
    }

	/**
	 * Returning the key rather than the constant name lets StudioConfiguration use toString() as
	 * the lookup key; name() still gives the constant name.
	 */
	@Override
	public String toString() {
		return key;
	}

	/**
	 * Null yields the default string; any other string is checked with false as the validator
	 * flag, warned about if invalid, and returned unchanged.
	 */
	public String validateOrGetDefaultStringValue(String str) {
		if (str == null) {
			return getDefaultValue();
		}

		testValidity(str, false);
		return str;
	}

	/**
	 * For a BooleanValues(false) property, null gives false and "true" gives true; "yes" logs a
	 * warning and is then handed to parseBooleanOr.
	 */
	public boolean validateOrGetDefaultBooleanValue(String str) {
		try {
			if (str == null) {
				return getDefaultBooleanValue();
			}

			testValidity(str, true);

			// The false fallback is fixed and does not follow the property's own default.
			return parseBooleanOr(str, false);
		} catch (InternalException e) {
			_log.error("The string value '" + str + "' of project property " + this.toString() + " cannot be parsed as a Boolean value", e);
			return getDefaultBooleanValue();
		}
	}

	/**
	 * Example: for POLLING_DEVICES_INFO_INTERVAL, with default 5000 and minimum 1000, null gives
	 * 5000, while "500" logs a warning and is still parsed, reaching parseIntOr with 0 as
	 * fallback.
	 */
	public int validateOrGetDefaultIntegerValue(String str) {
		try {
			if (str == null) {
				return getDefaultIntegerValue();
			}

			testValidity(str, true);

			return parseIntOr(str, 0);
		} catch (InternalException e) {
			_log.error("The string value '" + str + "' of project property " + this.toString() + " cannot be parsed as an integer value", e);
			return getDefaultIntegerValue();
		}
	}

	/**
	 * Null returns quietly because it stands for an unset key; any other string has the strict
	 * flag passed straight to the validator as its second argument, and an invalid result is only
	 * logged, never thrown.
	 */
	public void testValidity(String str, boolean strict) {
		if (str == null) {
			return;
		}

		boolean validValue = isValidValue(str, strict);

		if (!validValue) {
			_log.warn("The value (" + str + ") of property'" + this.toString() + "' is invalid");
		}

	}


	/**
	 * These helpers delegate to the validator, whose class decides what each kind of default is or
	 * whether it throws: IntegerRangeValues has no boolean default and BooleanValues no integer
	 * one.
	 */
	private String getDefaultValue() {
		return values == null ? null : values.getDefaultValue();
	}

	private int getDefaultIntegerValue() {
		return values == null ? null : values.getDefaultIntegerValue();
	}

	private boolean getDefaultBooleanValue() {
		return values == null ? null : values.getDefaultBooleanValue();
	}

	private boolean isValidValue(String str, boolean strict) {
		return values.isValid(str, strict);
	}
}
