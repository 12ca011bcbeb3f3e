/*
 * Maps each driver command to what is needed to dispatch it: a command name, the Selenium type it
 * is grouped under, its named parameters with their types, the expected result type, the
 * AbstractCommand subclass that handles it, an HTTP verb and path template built through
 * HttpRequest, and whether running it clears the element cache. Each constant passes these seven
 * values to the single constructor, which stores them in public final fields that callers read
 * directly. In every path, each placeholder other than {sessionId} names a key of that constant's
 * params. isParamOptional is the only declared method, and it judges optionality from a
 * parameter's declared type alone.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.commands.app.CloseApp;
import com.torlelin.image.agent.appium.backend.commands.app.RestartApp;
import com.torlelin.image.agent.appium.backend.commands.app.BackgroundApp;
import com.torlelin.image.agent.appium.backend.commands.app.ExecuteEcmd;
import com.torlelin.image.agent.appium.backend.commands.app.InstallApp;
import com.torlelin.image.agent.appium.backend.commands.app.IsAppInstalled;
import com.torlelin.image.agent.appium.backend.commands.app.LaunchApp;
import com.torlelin.image.agent.appium.backend.commands.browser.GetPageTitle;
import com.torlelin.image.agent.appium.backend.commands.browser.ExecuteScript;
import com.torlelin.image.agent.appium.backend.commands.browser.GetCurrentUrl;
import com.torlelin.image.agent.appium.backend.commands.browser.GetCurrentWindowHandle;
import com.torlelin.image.agent.appium.backend.commands.browser.GetPageSource;
import com.torlelin.image.agent.appium.backend.commands.browser.GetWindowHandles;
import com.torlelin.image.agent.appium.backend.commands.browser.GetWindowSize;
import com.torlelin.image.agent.appium.backend.commands.browser.NavigateBack;
import com.torlelin.image.agent.appium.backend.commands.browser.NavigateForward;
import com.torlelin.image.agent.appium.backend.commands.browser.OpenBrowser;
import com.torlelin.image.agent.appium.backend.commands.browser.RefreshPage;
import com.torlelin.image.agent.appium.backend.commands.browser.SwitchWindow;
import com.torlelin.image.agent.appium.backend.commands.context.GetCurrentContext;
import com.torlelin.image.agent.appium.backend.commands.context.ListAvailableContexts;
import com.torlelin.image.agent.appium.backend.commands.context.SetContext;
import com.torlelin.image.agent.appium.backend.commands.device.GetNetworkConnectionType;
import com.torlelin.image.agent.appium.backend.commands.device.GetLockStatus;
import com.torlelin.image.agent.appium.backend.commands.device.OrientationCommand;
import com.torlelin.image.agent.appium.backend.commands.device.ShakeCommand;
import com.torlelin.image.agent.appium.backend.commands.device.StartActivityCommand;
import com.torlelin.image.agent.appium.backend.commands.device.LocationCommand;
import com.torlelin.image.agent.appium.backend.commands.device.UnlockCommand;
import com.torlelin.image.agent.appium.backend.commands.device.CloseKeyboard;
import com.torlelin.image.agent.appium.backend.commands.device.ExpandStatusBar;
import com.torlelin.image.agent.appium.backend.commands.device.GetCurrentActivity;
import com.torlelin.image.agent.appium.backend.commands.device.GetDeviceTime;
import com.torlelin.image.agent.appium.backend.commands.device.GetOrientation;
import com.torlelin.image.agent.appium.backend.commands.device.PressKeyCode;
import com.torlelin.image.agent.appium.backend.commands.device.PressPower;
import com.torlelin.image.agent.appium.backend.commands.device.PushFile;
import com.torlelin.image.agent.appium.backend.commands.device.SendText;
import com.torlelin.image.agent.appium.backend.commands.device.SetLocation;
import com.torlelin.image.agent.appium.backend.commands.device.SetNetworkConnection;
import com.torlelin.image.agent.appium.backend.commands.device.UninstallApp;
import com.torlelin.image.agent.appium.backend.commands.element.ClearTextCommand;
import com.torlelin.image.agent.appium.backend.commands.element.ClickCommand;
import com.torlelin.image.agent.appium.backend.commands.element.EnterKeyCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetAttributeCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetCssPropertyCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetLocationCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetPropertyCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetRectCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetSizeCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetTextCommand;
import com.torlelin.image.agent.appium.backend.commands.element.IsDisplayedCommand;
import com.torlelin.image.agent.appium.backend.commands.element.IsEnabledCommand;
import com.torlelin.image.agent.appium.backend.commands.element.IsSelectedCommand;
import com.torlelin.image.agent.appium.backend.commands.element.SendKeysCommand;
import com.torlelin.image.agent.appium.backend.commands.element.UnsupportedElementCommand;
import com.torlelin.image.agent.appium.backend.commands.find.FindChildElement;
import com.torlelin.image.agent.appium.backend.commands.find.FindChildElements;
import com.torlelin.image.agent.appium.backend.commands.find.FindElement;
import com.torlelin.image.agent.appium.backend.commands.find.FindElements;
import com.torlelin.image.agent.appium.backend.commands.touch.MultiTouchCommand;
import com.torlelin.image.agent.appium.backend.commands.touch.TouchCommand;
import com.torlelin.image.agent.appium.backend.commands.session.GetStatusCommand;
import com.torlelin.image.agent.appium.backend.commands.session.CreateSessionCommand;
import com.torlelin.image.agent.appium.backend.commands.session.GetScreenshotCommand;
import com.torlelin.image.agent.appium.backend.commands.session.ImplicitWaitCommand;
import com.torlelin.image.agent.appium.backend.commands.session.QuitSessionCommand;
import com.torlelin.image.agent.appium.backend.commands.session.UnimplementedCommand;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriver.Navigation;
import org.openqa.selenium.WebDriver.Options;
import org.openqa.selenium.WebDriver.TargetLocator;
import org.openqa.selenium.WebDriver.Timeouts;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.interactions.Mouse;
import org.openqa.selenium.remote.RemoteWebElement;

/**
 * Constants are grouped roughly as session and app control, device, context, browser and window,
 * element, find, then a long tail routed to UnimplementedCommand, and finally REPORT. The argument
 * order is always name, grouping class, params, result type, handler class, request, cache flag.
 */
public enum DriverCommand {
    /**
     * NEW_SESSSION is the only constant whose path has no {sessionId} placeholder, because it
     * creates the session. Both capability params are typed Map, so isParamOptional returns false
     * for each.
     */
    NEW_SESSSION("newSession", ChromeDriver.class,
            ImmutableMap.of("desiredCapabilities", Map.class, "requiredCapabilities", Map.class), Map.class,
            CreateSessionCommand.class, HttpRequest.post("/session"), true),
    /**
     * GET_SESSION is handled by GetStatusCommand and yields a Map. Like most read-only GET routes,
     * it leaves the element cache alone.
     */
    GET_SESSION("getSession", ChromeDriver.class, ImmutableMap.of(), Map.class, GetStatusCommand.class,
            HttpRequest.get("/session/{sessionId}"), false),
    /**
     * GET_DEVICE_TIME takes no params and returns the device time as a String, so retType is
     * String.class rather than a date type.
     */
    GET_DEVICE_TIME("getDeviceTime", ChromeDriver.class, ImmutableMap.of(), String.class, GetDeviceTime.class,
            HttpRequest.get("/session/{sessionId}/appium/device/system_time"), false),

    /**
     * Both REMOVE_APP params are typed CommandHolder, so isParamOptional returns true for bundleId
     * and for appId alike.
     */
    REMOVE_APP("removeApp", ChromeDriver.class,
            ImmutableMap.of("bundleId", CommandHolder.class, "appId", CommandHolder.class), Void.class,
            UninstallApp.class, HttpRequest.post("/session/{sessionId}/appium/device/remove_app"), true),
    /**
     * The seconds param is the boxed Integer.class. This differs from the OptionalInt.class used
     * elsewhere, so isParamOptional("seconds") is false here.
     */
    RUN_APP_IN_BACKGROUND("runAppInBackground", ChromeDriver.class, ImmutableMap.of("seconds", Integer.class),
            Void.class, BackgroundApp.class, HttpRequest.post("/session/{sessionId}/appium/app/background"), true),
    /**
     * CLOSE_APP takes no params and clears the element cache, as do the other app lifecycle
     * commands below.
     */
    CLOSE_APP("closeApp", ChromeDriver.class, ImmutableMap.of(), Void.class, CloseApp.class,
            HttpRequest.post("/session/{sessionId}/appium/app/close"), true),
    /**
     * START_ACTIVITY uses ImmutableMap.builder for its nine entries. The builder keeps insertion
     * order, so iterating params yields appPackage first and optionalIntentArguments last. None of
     * the nine is optional by type, since they are String or Boolean.
     */
    START_ACTIVITY("startActivity", ChromeDriver.class,
            ImmutableMap.<String, Class<?>>builder().put("appPackage", String.class)
                    .put("appActivity", String.class).put("appWaitPackage", String.class)
                    .put("appWaitActivity", String.class).put("dontStopAppOnReset", Boolean.class)
                    .put("intentAction", String.class).put("intentCategory", String.class)
                    .put("intentFlags", String.class).put("optionalIntentArguments", String.class).build(),
            Void.class, StartActivityCommand.class, HttpRequest.post("/session/{sessionId}/appium/device/start_activity"), true),
    /**
     * bundleId is String.class here but CommandHolder.class in REMOVE_APP, so the same param name
     * is optional in one command and required in the other.
     */
    IS_APP_INSTALLED("isAppInstalled", ChromeDriver.class, ImmutableMap.of("bundleId", String.class), Boolean.class,
            IsAppInstalled.class, HttpRequest.post("/session/{sessionId}/appium/device/app_installed"), false),
    /**
     * INSTALL_APP takes a single appPath String and clears the element cache after it runs.
     */
    INSTALL_APP("installApp", ChromeDriver.class, ImmutableMap.of("appPath", String.class), Void.class, InstallApp.class,
            HttpRequest.post("/session/{sessionId}/appium/device/install_app"), true),
    /**
     * HIDE_KEYBOARD and OPEN_NOTIFICATIONS take no params. Both change what is on screen and set
     * the cache flag to true.
     */
    HIDE_KEYBOARD("hideKeyboard", ChromeDriver.class, ImmutableMap.of(), Void.class, CloseKeyboard.class,
            HttpRequest.post("/session/{sessionId}/appium/device/hide_keyboard"), true),
    OPEN_NOTIFICATIONS("openNotifications", ChromeDriver.class, ImmutableMap.of(), Void.class, ExpandStatusBar.class,
            HttpRequest.post("/session/{sessionId}/appium/device/open_notifications"), true),
    /**
     * GET_NETWORK_CONNECTION returns Long.class, and its path sits directly under the session
     * instead of under the appium/device prefix.
     */
    GET_NETWORK_CONNECTION("getNetworkConnection", ChromeDriver.class, ImmutableMap.of(), Long.class,
            GetNetworkConnectionType.class, HttpRequest.get("/session/{sessionId}/network_connection"), false),
    /**
     * SET_NETWORK_CONNECTION is a POST but keeps clearElementsCache false. The flag is chosen per
     * constant and is not derived from the HTTP verb.
     */
    SET_NETWORK_CONNECTION("setNetworkConnection", ChromeDriver.class,
            ImmutableMap.of("name", String.class, "parameters", Map.class), Void.class, SetNetworkConnection.class,
            HttpRequest.post("/session/{sessionId}/network_connection"), false),
    /**
     * GET_CURRENT_URL and GET_TITLE are plain browser reads that return a String and leave the
     * cache alone.
     */
    GET_CURRENT_URL("getCurrentUrl", ChromeDriver.class, ImmutableMap.of(), String.class, GetCurrentUrl.class,
            HttpRequest.get("/session/{sessionId}/url"), false),
    GET_TITLE("getTitle", ChromeDriver.class, ImmutableMap.of(), String.class, GetPageTitle.class,
            HttpRequest.get("/session/{sessionId}/title"), false),
    /**
     * The command name "currentActivity" does not follow the constant name. Lookups by
     * driverCommandName must use this exact string.
     */
    GET_CURRENT_ACTIVITY("currentActivity", ChromeDriver.class, ImmutableMap.of(), String.class, GetCurrentActivity.class, HttpRequest.get("/session/{sessionId}/appium/device/current_activity"), false),
    /**
     * LOCK is handled by PressPower and takes an Integer seconds param, which is required by type.
     */
    LOCK("lock", ChromeDriver.class, ImmutableMap.of("seconds", Integer.class), Void.class, PressPower.class, HttpRequest.post("/session/{sessionId}/appium/device/lock"), true),
    UNLOCK("unlock", ChromeDriver.class, ImmutableMap.of(), Void.class, UnlockCommand.class, HttpRequest.post("/session/{sessionId}/appium/device/unlock"), true),
    /**
     * IS_LOCKED uses POST yet returns Boolean.class and keeps the cache, another case where the
     * flag does not follow the verb.
     */
    IS_LOCKED("isLocked", ChromeDriver.class, ImmutableMap.of(), Boolean.class, GetLockStatus.class, HttpRequest.post("/session/{sessionId}/appium/device/is_locked"), false),
    /**
     * TOGGLE_LOCATION_SERVICES is handled by LocationCommand, takes no params and leaves the cache
     * alone.
     */
    TOGGLE_LOCATION_SERVICES("toggleLocationServices", ChromeDriver.class, ImmutableMap.of(), Void.class, LocationCommand.class, HttpRequest.post("/session/{sessionId}/appium/device/toggle_location_services"), false),

    /**
     * Here keycode is Integer.class and metastate is OptionalInt.class. isParamOptional therefore
     * returns false for "keycode" and true for "metastate".
     */
    PRESS_KEY_CODE("pressKeyCode", ChromeDriver.class,
            ImmutableMap.of("keycode", Integer.class, "metastate", OptionalInt.class), Void.class, PressKeyCode.class,
            HttpRequest.post("/session/{sessionId}/appium/device/press_keycode"), true),
    /**
     * LAUNCH_APP and RESET_APP both take no params and both clear the cache. RESET_APP is named
     * "reset" and is handled by RestartApp.
     */
    LAUNCH_APP("launchApp", ChromeDriver.class, ImmutableMap.of(), Void.class, LaunchApp.class,
            HttpRequest.post("/session/{sessionId}/appium/app/launch"), true),
    RESET_APP("reset", ChromeDriver.class, ImmutableMap.of(), Void.class, RestartApp.class,
            HttpRequest.post("/session/{sessionId}/appium/app/reset"), true),
    /**
     * The three context constants share the /context path family. GET_CONTEXT_HANDLES returns a
     * raw List.class, so element types are not recorded.
     */
    GET_CONTEXT_HANDLES("getContextHandles", ChromeDriver.class, ImmutableMap.of(), List.class,
            ListAvailableContexts.class, HttpRequest.get("/session/{sessionId}/contexts"), false),
    /**
     * SWITCH_TO_CONTEXT returns a String and leaves the element cache untouched, although it
     * changes the active context.
     */
    SWITCH_TO_CONTEXT("switchToContext", ChromeDriver.class, ImmutableMap.of("name", String.class), String.class,
            SetContext.class, HttpRequest.post("/session/{sessionId}/context"), false),
    GET_CURRENT_CONTEXT_HANDLE("getCurrentContextHandle", ChromeDriver.class, ImmutableMap.of(), String.class,
            GetCurrentContext.class, HttpRequest.get("/session/{sessionId}/context"), false),
    /**
     * The command name is "screenshot" and the result is a String; no image type is declared.
     */
    GET_SCREENSHOT("screenshot", ChromeDriver.class, ImmutableMap.of(), String.class, GetScreenshotCommand.class,
            HttpRequest.get("/session/{sessionId}/screenshot"), false),
    /**
     * SHAKE is a POST with the cache flag false.
     */
    SHAKE("shake", ChromeDriver.class, ImmutableMap.of(), Void.class, ShakeCommand.class,
            HttpRequest.post("/session/{sessionId}/appium/device/shake"), false),

    /**
     * GET opens a URL by POSTing to /url with a single String url param, and clears the element
     * cache.
     */
    GET("get", ChromeDriver.class, ImmutableMap.of("url", String.class), Void.class, OpenBrowser.class,
            HttpRequest.post("/session/{sessionId}/url"), true),
    /**
     * GO_BACK, GO_FORWARD and REFRESH are grouped under WebDriver.Navigation rather than
     * ChromeDriver, and each one clears the cache.
     */
    GO_BACK("back", Navigation.class, ImmutableMap.of(), Void.class, NavigateBack.class,
            HttpRequest.post("/session/{sessionId}/back"), true),
    GO_FORWARD("forward", Navigation.class, ImmutableMap.of(), Void.class, NavigateForward.class,
            HttpRequest.post("/session/{sessionId}/forward"), true),
    REFRESH("refresh", Navigation.class, ImmutableMap.of(), Void.class, RefreshPage.class,
            HttpRequest.post("/session/{sessionId}/refresh"), true),
    /**
     * GET_PAGE_SOURCE returns the page source as a String and leaves the cache alone.
     */
    GET_PAGE_SOURCE("getPageSource", ChromeDriver.class, ImmutableMap.of(), String.class, GetPageSource.class,
            HttpRequest.get("/session/{sessionId}/source"), false),
    /**
     * QUIT is one of the DELETE routes and targets the session itself; it also clears the element
     * cache.
     */
    QUIT("quit", ChromeDriver.class, ImmutableMap.of(), Void.class, QuitSessionCommand.class,
            HttpRequest.delete("/session/{sessionId}"), true),
    /**
     * The args type is the array class Object[].class, and the result is Object.class because a
     * script may return any value.
     */
    EXECUTE_SCRIPT("executeScript", ChromeDriver.class,
            ImmutableMap.of("script", String.class, "args", Object[].class), Object.class, ExecuteScript.class,
            HttpRequest.post("/session/{sessionId}/execute"), true),
    /**
     * GET_WINDOW_HANDLES returns a raw List, while GET_CURRENT_WINDOW_HANDLE returns a single
     * String.
     */
    GET_WINDOW_HANDLES("getWindowHandles", ChromeDriver.class, ImmutableMap.of(), List.class, GetWindowHandles.class,
            HttpRequest.get("/session/{sessionId}/window_handles"), false),
    GET_CURRENT_WINDOW_HANDLE("getWindowHandle", ChromeDriver.class, ImmutableMap.of(), String.class,
            GetCurrentWindowHandle.class, HttpRequest.get("/session/{sessionId}/window_handle"), false),
    /**
     * SWITCH_TO_WINDOW is grouped under TargetLocator with the name "window", matching the
     * Selenium method that switches windows by name. It clears the cache.
     */
    SWITCH_TO_WINDOW("window", TargetLocator.class, ImmutableMap.of("name", String.class), Void.class, SwitchWindow.class,
            HttpRequest.post("/session/{sessionId}/window"), true),
    /**
     * SET_TIMEOUT and SET_TIMEOUT_IMPLICIT_WAIT share ImplicitWaitCommand but differ in path and
     * in the ms type. long.class here is a primitive class and is not equal to Long.class, so any
     * type check comparing against Long.class matches only the second constant.
     */
    SET_TIMEOUT("implicitlyWait", Timeouts.class, ImmutableMap.of("ms", long.class), Void.class, ImplicitWaitCommand.class,
            HttpRequest.post("/session/{sessionId}/timeouts"), false),
    SET_TIMEOUT_IMPLICIT_WAIT("setTimeoutImplicit", Timeouts.class, ImmutableMap.of("ms", Long.class), Void.class,
            ImplicitWaitCommand.class, HttpRequest.post("/session/{sessionId}/timeouts/implicit_wait"), false),
    /**
     * windowHandle appears both as a param key and as the {windowHandle} path placeholder.
     */
    GET_WINDOW_SIZE("getWindowSize", ChromeDriver.class, ImmutableMap.of("windowHandle", String.class), Map.class, GetWindowSize.class,
            HttpRequest.get("/session/{sessionId}/window/{windowHandle}/size"), false),
    /**
     * PERFORM_TOUCH_ACTION and PERFORM_MULTI_TOUCH each take a raw List of actions and clear the
     * element cache.
     */
    PERFORM_TOUCH_ACTION("performTouchAction", ChromeDriver.class, ImmutableMap.of("actions", List.class), Void.class,
            TouchCommand.class, HttpRequest.post("/session/{sessionId}/touch/perform"), true),
    PERFORM_MULTI_TOUCH("performMultiTouch", ChromeDriver.class, ImmutableMap.of("actions", List.class), Void.class, MultiTouchCommand.class,
            HttpRequest.post("/session/{sessionId}/touch/multi/perform"), true),
    /**
     * The keys value is typed CharSequence[].class, the same as ELEMENT_SEND_KEYS, but there is no
     * element id because it targets the active element.
     */
    SEND_KEYS_TO_ACTIVE_ELEMENT("sendKeysToActiveElement", ChromeDriver.class, ImmutableMap.of("value", CharSequence[].class),
            Void.class, SendText.class, HttpRequest.post("/session/{sessionId}/keys"), true),
    /**
     * SET_SCREEN_ORIENTATION takes orientation as a String and clears the cache. Its reading
     * counterpart returns a String from the same path.
     */
    SET_SCREEN_ORIENTATION("setScreenOrientation", ChromeDriver.class, ImmutableMap.of("orientation", String.class), Void.class,
            OrientationCommand.class, HttpRequest.post("/session/{sessionId}/orientation"), true),
    GET_SCREEN_ORIENTATION("getScreenOrientation", ChromeDriver.class, ImmutableMap.of(), String.class, GetOrientation.class,
            HttpRequest.get("/session/{sessionId}/orientation"), false),
    /**
     * The location is passed as one Map param rather than as separate coordinate params.
     */
    SET_GEO_LOCATION("setLocation", ChromeDriver.class, ImmutableMap.of("location", Map.class), Void.class, SetLocation.class,
            HttpRequest.post("/session/{sessionId}/location"), true),

    /**
     * Element constants are grouped under RemoteWebElement and take id as their first param. Here
     * both id and propertyName fill placeholders in the GET path.
     */
    ELEMENT_GET_CSS_VALUE("getCssValue", RemoteWebElement.class, ImmutableMap.of("id", String.class, "propertyName", String.class),
            String.class, GetCssPropertyCommand.class, HttpRequest.get("/session/{sessionId}/element/{id}/css/{propertyName}"), false),
    /**
     * ELEMENT_CLICK is the first element command that changes state, so it clears the cache. The
     * element reads that follow keep it.
     */
    ELEMENT_CLICK("click", RemoteWebElement.class, ImmutableMap.of("id", String.class), Void.class, ClickCommand.class,
            HttpRequest.post("/session/{sessionId}/element/{id}/click"), true),
    /**
     * ELEMENT_GET_LOCATION, ELEMENT_GET_RECT and ELEMENT_GET_SIZE each return a raw Map, so the
     * shape of the geometry is not declared here.
     */
    ELEMENT_GET_LOCATION("getLocation", RemoteWebElement.class, ImmutableMap.of("id", String.class), Map.class, GetLocationCommand.class,
            HttpRequest.get("/session/{sessionId}/element/{id}/location"), false),
    ELEMENT_GET_RECT("getRect", RemoteWebElement.class, ImmutableMap.of("id", String.class), Map.class, GetRectCommand.class,
            HttpRequest.get("/session/{sessionId}/element/{id}/rect"), false),
    ELEMENT_GET_SIZE("getSize", RemoteWebElement.class, ImmutableMap.of("id", String.class), Map.class, GetSizeCommand.class,
            HttpRequest.get("/session/{sessionId}/element/{id}/size"), false),
    ELEMENT_IS_DISPLAYED("isDisplayed", RemoteWebElement.class, ImmutableMap.of("id", String.class), Boolean.class, IsDisplayedCommand.class,
            HttpRequest.get("/session/{sessionId}/element/{id}/displayed"), false),
    ELEMENT_GET_TEXT("getText", RemoteWebElement.class, ImmutableMap.of("id", String.class), String.class, GetTextCommand.class,
            HttpRequest.get("/session/{sessionId}/element/{id}/text"), false),
    ELEMENT_IS_ENABLED("isEnabled", RemoteWebElement.class, ImmutableMap.of("id", String.class), Boolean.class, IsEnabledCommand.class,
            HttpRequest.get("/session/{sessionId}/element/{id}/enabled"), false),
    ELEMENT_IS_SELECTED("isSelected", RemoteWebElement.class, ImmutableMap.of("id", String.class), Boolean.class, IsSelectedCommand.class,
            HttpRequest.get("/session/{sessionId}/element/{id}/selected"), false),
    /**
     * ELEMENT_GET_ATTRIBUTE fills two placeholders, {id} and {name}, from its two params.
     */
    ELEMENT_GET_ATTRIBUTE("getAttribute", RemoteWebElement.class, ImmutableMap.of("id", String.class, "name", String.class), String.class,
            GetAttributeCommand.class, HttpRequest.get("/session/{sessionId}/element/{id}/attribute/{name}"), false),
    /**
     * ELEMENT_GET_TAG_NAME is handled by GetPropertyCommand, and its path segment is "name".
     */
    ELEMENT_GET_TAG_NAME("getTagName", RemoteWebElement.class, ImmutableMap.of("id", String.class), String.class, GetPropertyCommand.class,
            HttpRequest.get("/session/{sessionId}/element/{id}/name"), false),
    /**
     * ELEMENT_CLEAR, ELEMENT_SEND_KEYS and ELEMENT_SUBMIT alter the element or page and all set
     * the cache flag to true. ELEMENT_SUBMIT is handled by EnterKeyCommand.
     */
    ELEMENT_CLEAR("clear", RemoteWebElement.class, ImmutableMap.of("id", String.class), Void.class, ClearTextCommand.class,
            HttpRequest.post("/session/{sessionId}/element/{id}/clear"), true),
    ELEMENT_SEND_KEYS("sendKeys", RemoteWebElement.class, ImmutableMap.of("id", String.class, "value", CharSequence[].class),
            Void.class, SendKeysCommand.class, HttpRequest.post("/session/{sessionId}/element/{id}/value"), true),
    ELEMENT_SUBMIT("submit", RemoteWebElement.class, ImmutableMap.of("id", String.class), Void.class, EnterKeyCommand.class,
            HttpRequest.post("/session/{sessionId}/element/{id}/submit"), true),
    /**
     * ELEMENT_SCREENSHOT is the only constant handled by UnsupportedElementCommand. Its path puts
     * {id} after /screenshot rather than under /element.
     */
    ELEMENT_SCREENSHOT("elementScreenshot", RemoteWebElement.class, ImmutableMap.of("id", String.class), String.class, UnsupportedElementCommand.class,
            HttpRequest.get("/session/{sessionId}/screenshot/{id}"), false),

    /**
     * FIND_ELEMENT and FIND_CHILD_ELEMENT share the name "findElement", and the plural pair share
     * "findElements". They are told apart by chromeDriverClass (ChromeDriver versus
     * RemoteWebElement) and by the extra id param. All four use POST and keep the cache.
     */
    FIND_ELEMENT("findElement", ChromeDriver.class, ImmutableMap.of("using", String.class, "value", String.class), Map.class, FindElement.class,
            HttpRequest.post("/session/{sessionId}/element"), false),
    FIND_ELEMENTS("findElements", ChromeDriver.class, ImmutableMap.of("using", String.class, "value", String.class), List.class,
            FindElements.class, HttpRequest.post("/session/{sessionId}/elements"), false),
    /**
     * The child variants add id as the first param and nest the search path under /element/{id}.
     */
    FIND_CHILD_ELEMENT("findElement", RemoteWebElement.class,
            ImmutableMap.of("id", String.class, "using", String.class, "value", String.class), Map.class, FindChildElement.class,
            HttpRequest.post("/session/{sessionId}/element/{id}/element"), false),
    FIND_CHILD_ELEMENTS("findElements", RemoteWebElement.class,
            ImmutableMap.of("id", String.class, "using", String.class, "value", String.class), List.class, FindChildElements.class,
            HttpRequest.post("/session/{sessionId}/element/{id}/elements"), false),

    /**
     * From CLOSE onward, most constants are handled by UnimplementedCommand while still declaring
     * full params, result types and routes.
     */
    CLOSE("close", ChromeDriver.class, ImmutableMap.of(), Void.class, UnimplementedCommand.class,
            HttpRequest.delete("/session/{sessionId}/window"), true),

    EXECUTE_ASYNC_SCRIPT("executeAsyncScript", ChromeDriver.class, ImmutableMap.of("script", String.class, "args", Object[].class),
            Object.class, UnimplementedCommand.class, HttpRequest.post("/session/{sessionId}/execute_async"), true),
    SWITCH_TO_FRAME("frame", TargetLocator.class, ImmutableMap.of("frameIdOrNameOrWebElementOrNull", String.class), Void.class,
            UnimplementedCommand.class, HttpRequest.post("/session/{sessionId}/frame"), true),
    SWITCH_TO_PARENT_FRAME("parentFrame", TargetLocator.class, ImmutableMap.of(), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/frame/parent"), true),
    /**
     * GET_GEO_LOCATION shares the name "getLocation" with ELEMENT_GET_LOCATION. Only
     * chromeDriverClass (ChromeDriver versus RemoteWebElement) distinguishes them.
     */
    GET_GEO_LOCATION("getLocation", ChromeDriver.class, ImmutableMap.of(), Map.class, UnimplementedCommand.class,
            HttpRequest.get("/session/{sessionId}/location"), false),
    /**
     * LONG_PRESS_KEY_CODE declares the same params as PRESS_KEY_CODE, so metastate is optional
     * here as well.
     */
    LONG_PRESS_KEY_CODE("longPressKeyCode", ChromeDriver.class,
            ImmutableMap.of("keycode", Integer.class, "metastate", OptionalInt.class), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/appium/device/long_press_keycode"), true),
    /**
     * REPLACE_VALUE and SET_VALUE are grouped under WebDriver. SET_VALUE reuses SendKeysCommand,
     * but its value param is a single String rather than CharSequence[].
     */
    REPLACE_VALUE("replaceValue", WebDriver.class, ImmutableMap.of("id", String.class, "value", String.class), Void.class,
            UnimplementedCommand.class, HttpRequest.post("/session/{sessionId}/appium/element/{id}/replace_value"), true),
    SET_VALUE("setValue", WebDriver.class, ImmutableMap.of("id", String.class, "value", String.class), Void.class,
            SendKeysCommand.class, HttpRequest.post("/session/{sessionId}/appium/element/{id}/value"), true),
    /**
     * END_TEST_COVERAGE takes two required String params and leaves the cache alone.
     */
    END_TEST_COVERAGE("endTestCoverage", ChromeDriver.class, ImmutableMap.of("intent", String.class, "path", String.class), Void.class,
            UnimplementedCommand.class, HttpRequest.post("/session/{sessionId}/appium/app/end_test_coverage"), false),
    /**
     * Both GET_STRINGS params are CommandHolder.class, so isParamOptional returns true for
     * "language" and for "stringFile".
     */
    GET_STRINGS("getStrings", ChromeDriver.class, ImmutableMap.of("language", CommandHolder.class, "stringFile", CommandHolder.class),
            Map.class, UnimplementedCommand.class, HttpRequest.post("/session/{sessionId}/appium/app/strings"), false),
    /**
     * GET_SETTINGS returns a String, while SET_SETTINGS takes settings as a Map.
     */
    GET_SETTINGS("getSettings", ChromeDriver.class, ImmutableMap.of(), String.class,
            UnimplementedCommand.class, HttpRequest.get("/session/{sessionId}/appium/settings"), false),
    SET_SETTINGS("setSettings", ChromeDriver.class, ImmutableMap.of("settings", Map.class), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/appium/settings"), false),
    /**
     * PUSH_FILE carries its payload as byte[].class and is handled by PushFile. Its neighbours for
     * pulling files go to UnimplementedCommand.
     */
    PUSH_FILE("pushFile", ChromeDriver.class, ImmutableMap.of("path", String.class, "data", byte[].class), Void.class, PushFile.class,
            HttpRequest.post("/session/{sessionId}/appium/device/push_file"), false),
    PULL_FILE("pullFile", ChromeDriver.class, ImmutableMap.of("path", String.class), String.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/appium/device/pull_file"), false),
    PULL_FOLDER("pullFolder", ChromeDriver.class, ImmutableMap.of("path", String.class), String.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/appium/device/pull_folder"), false),
    /**
     * The cookie constants are grouped under WebDriver.Options. The single-cookie routes fill
     * {name} from the name param.
     */
    GET_ALL_COOKIES("getCookies", Options.class, ImmutableMap.of(), Map.class, UnimplementedCommand.class,
            HttpRequest.get("/session/{sessionId}/cookie"), false),
    GET_COOKIE("getCookie", Options.class, ImmutableMap.of("name", String.class), Map.class, UnimplementedCommand.class,
            HttpRequest.get("/session/{sessionId}/cookie/{name}"), false),
    ADD_COOKIE("addCookie", Options.class, ImmutableMap.of("cookie", Map.class), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/cookie"), false),
    DELETE_ALL_COOKIES("deleteAllCookies", Options.class, ImmutableMap.of(), Void.class, UnimplementedCommand.class,
            HttpRequest.delete("/session/{sessionId}/cookie"), false),
    DELETE_COOKIE("deleteCookie", Options.class, ImmutableMap.of("name", String.class), Void.class, UnimplementedCommand.class,
            HttpRequest.delete("/session/{sessionId}/cookie/{name}"), false),
    /**
     * The IME constants are grouped under WebDriver.ImeHandler, and only IME_ACTIVATE_ENGINE takes
     * a param.
     */
    IME_GET_AVAILABLE_ENGINES("getAvailableEngines", WebDriver.ImeHandler.class, ImmutableMap.of(), List.class, UnimplementedCommand.class,
            HttpRequest.get("/session/{sessionId}/ime/available_engines"), false),
    IME_GET_ACTIVE_ENGINE("getActiveEngine", WebDriver.ImeHandler.class, ImmutableMap.of(), String.class, UnimplementedCommand.class,
            HttpRequest.get("/session/{sessionId}/ime/active_engine"), false),
    IME_IS_ACTIVATED("isActivated", WebDriver.ImeHandler.class, ImmutableMap.of(), Boolean.class, UnimplementedCommand.class,
            HttpRequest.get("/session/{sessionId}/ime/activated"), false),
    IME_DEACTIVATE("deactivate", WebDriver.ImeHandler.class, ImmutableMap.of(), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/ime/deactivate"), false),
    IME_ACTIVATE_ENGINE("activateEngine", WebDriver.ImeHandler.class, ImmutableMap.of("engine", String.class), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/ime/activate"), false),

    /**
     * Alert commands come in pairs: one uses underscore paths such as /accept_alert, and a W3C
     * twin with its own name uses /alert/... paths.
     */
    ACCEPT_ALERT("acceptAlert", ChromeDriver.class, ImmutableMap.of(), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/accept_alert"), false),
    ACCEPT_ALERT_W3C("acceptAlertW3C", ChromeDriver.class, ImmutableMap.of(), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/alert/accept"), false),
    DISMISS_ALERT("dismissAlert", ChromeDriver.class, ImmutableMap.of(), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/dismiss_alert"), false),
    DISMISS_ALERT_W3C("dismissAlertW3C", ChromeDriver.class, ImmutableMap.of(), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/alert/dismiss"), false),
    GET_ALERT_TEXT("getAlertText", ChromeDriver.class, ImmutableMap.of(), String.class, UnimplementedCommand.class,
            HttpRequest.get("/session/{sessionId}/alert_text"), false),
    GET_ALERT_TEXT_W3C("getAlertTextW3C", ChromeDriver.class, ImmutableMap.of(), String.class, UnimplementedCommand.class,
            HttpRequest.get("/session/{sessionId}/alert/text"), false),
    /**
     * SET_ALERT_VALUE and its W3C twin declare both text and value params and set the cache flag
     * to true, unlike the other alert commands.
     */
    SET_ALERT_VALUE("setAlertValue", ChromeDriver.class, ImmutableMap.of("text", String.class, "value", String.class), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/alert_text"), true),
    SET_ALERT_VALUE_W3C("setAlertValueW3C", ChromeDriver.class, ImmutableMap.of("text", String.class, "value", String.class), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/alert/text"), true),
    /**
     * SET_ALERT_CREDENTIALS takes username and password as two required String params.
     */
    SET_ALERT_CREDENTIALS("setAlertCredentials", ChromeDriver.class, ImmutableMap.of("username", String.class, "password", String.class), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/alert/credentials"), true),

    /**
     * The single-gesture touch constants take an element id String or Integer x and y coordinates,
     * and each one clears the cache.
     */
    TOUCH_SINGLE_TAP("touchSingleTap", ChromeDriver.class, ImmutableMap.of("element", String.class), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/touch/click"), true),
    TOUCH_DOWN("touchDown", ChromeDriver.class, ImmutableMap.of("x", Integer.class, "y", Integer.class), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/touch/down"), true),
    TOUCH_UP("touchUp", ChromeDriver.class, ImmutableMap.of("x", Integer.class, "y", Integer.class), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/touch/up"), true),
    TOUCH_MOVE("touchMove", ChromeDriver.class, ImmutableMap.of("x", Integer.class, "y", Integer.class), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/touch/move"), true),
    TOUCH_SCROLL("touchScroll", ChromeDriver.class, ImmutableMap.of("element", String.class, "yoffset", Integer.class, "xoffset", Integer.class), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/touch/scroll"), true),
    TOUCH_DOUBLE_TAP("touchDoubleTap", ChromeDriver.class, ImmutableMap.of("element", String.class), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/touch/doubleclick"), true),
    TOUCH_LONG_PRESS("touchLongPress", ChromeDriver.class, ImmutableMap.of("element", String.class), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/touch/longclick"), true),
    /**
     * TOUCH_FLICK declares five Integer params, so none of them is optional by type.
     */
    TOUCH_FLICK("touchFlick", ChromeDriver.class, ImmutableMap.of("yspeed", Integer.class, "xspeed", Integer.class, "xoffset", Integer.class,
            "yoffset", Integer.class, "speed", Integer.class), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/touch/flick"), true),
    /**
     * Mouse constants are grouped under the Selenium interactions Mouse type and all clear the
     * cache.
     */
    MOUSE_DOUBLE_CLICK("mouseDoubleClick", Mouse.class, ImmutableMap.of(), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/doubleclick"), true),
    MOUSE_DOWN("mouseButtonDown", Mouse.class, ImmutableMap.of(), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/buttondown"), true),
    MOUSE_UP("mouseButtonUp", Mouse.class, ImmutableMap.of(), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/buttonup"), true),
    /**
     * For MOUSE_MOVE_TO, isParamOptional returns true for "xoffset" and "yoffset" (OptionalInt)
     * and false for "element".
     */
    MOUSE_MOVE_TO("mouseMoveTo", Mouse.class, ImmutableMap.of("element", String.class, "xoffset", OptionalInt.class,
            "yoffset", OptionalInt.class), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/moveto"), true),
    MOUSE_CLICK("mouseClick", Mouse.class, ImmutableMap.of("button", Integer.class), Void.class, UnimplementedCommand.class,
            HttpRequest.post("/session/{sessionId}/click"), true),

    /**
     * REPORT is the only constant with a null urlInfo, so any code that reads urlInfo must expect
     * null for it. It is handled by ExecuteEcmd.
     */
    REPORT("report", ChromeDriver.class, ImmutableMap.of("message", String.class, "status", Boolean.class), Void.class, ExecuteEcmd.class, null, false);

    /**
     * The name used to look up a command. It is not unique across constants; see the "findElement"
     * and "getLocation" pairs.
     */
    public final String driverCommandName;
    /**
     * A raw Class naming the Selenium type the command is grouped under. It is needed to tell
     * apart constants that share driverCommandName.
     */
    public final Class chromeDriverClass;
    /**
     * Maps each param name to its declared type in declaration order. An empty map means the
     * command takes no params. ImmutableMap rejects duplicate keys when the class loads.
     */
    public final ImmutableMap<String, Class<?>> params;
    /**
     * The expected result type. Void.class marks commands that produce no value.
     */
    public final Class<?> retType;
    /**
     * The AbstractCommand subclass that handles this constant. Several constants may share one,
     * for example ImplicitWaitCommand or UnimplementedCommand.
     */
    public final Class<? extends AbstractCommand> commandClass;
    /**
     * The route built by HttpRequest.get, post or delete with a path template; null only for
     * REPORT.
     */
    public final HttpRequest urlInfo;
    /**
     * True when running the command should clear the element cache. It is set per constant and
     * does not follow the verb or retType.
     */
    public final boolean clearElementsCache;

    /**
     * Stores the seven arguments unchanged and performs no validation or null checks, so a null
     * urlInfo, as in REPORT, is accepted.
     */
    DriverCommand(String driverCommandName, Class chromeDriverClass, ImmutableMap<String, Class<?>> params, Class<?> retType,
                  Class<? extends AbstractCommand> commandClass, HttpRequest urlInfo,
                  boolean clearElementsCache) {
        this.driverCommandName = driverCommandName;
        this.chromeDriverClass = chromeDriverClass;
        this.params = params;
        this.retType = retType;
        this.commandClass = commandClass;
        this.urlInfo = urlInfo;
        this.clearElementsCache = clearElementsCache;
    }

    /**
     * Decides optionality from the declared type alone: only OptionalInt.class and
     * CommandHolder.class count as optional.
     */
    public boolean isParamOptional(String paramName) {
        // For a name not in params, get returns null. Both equals calls then return false, so an
        // unknown name is reported as required.
        final Class<?> param = this.params.get(paramName);

        // The constant class sits on the left so that a null type never causes a
        // NullPointerException. For example, PRESS_KEY_CODE gives true for "metastate" and false
        // for "keycode", and SET_TIMEOUT gives false for "ms".
        return OptionalInt.class.equals(param) || CommandHolder.class.equals(param);
    }
}
