/*
 * Wraps a ControllerInterface and hands each call straight to it. Apart from two
 * swipeWhileNotFound overloads, each public method passes its arguments, in the order received, to
 * the controller method of the same name. It returns that method's result without reading,
 * checking or changing it. The only logic of its own is in those two overloads, which fill in
 * default values and end in the nine-argument form. The wrapper keeps no state beyond the
 * controller reference, so any ordering between calls, such as pairing a touch-down with a
 * touch-up, is left to the controller.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.ControllerInterface;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * An instance holds one controller for its whole life; there is no setter, so using a different
 * controller means building a new client.
 */
public class AppiumScriptClient {

  /**
   * Read by every delegating method; it is not final but is assigned only in the constructor, so
   * within this class it never changes after construction.
   */
  private ControllerInterface controller;

  /**
   * Stores the given reference without a null check; a null controller is accepted here and only
   * fails, with a NullPointerException, on the first method call.
   */
  public AppiumScriptClient(ControllerInterface controller) {
    this.controller = controller;
  }

  public Map<String, ?> capture(String title) {
    return controller.capture(title);
  }

  public Map<String, ?> click(String locatorType, String locatorValue, int elementIndex, int xOffset) {
    return controller.click(locatorType, locatorValue, elementIndex, xOffset);
  }

  /**
   * Unlike most methods here this one returns nothing, so the caller gets no result map to
   * inspect, whereas releaseClient and releaseDevice return the controller's map.
   */
  public void releaseController() {
    controller.releaseController();
  }

  /**
   * Returned exactly as received from the controller; no copy is made here.
   */
  public Collection<String> getActiveDevicesSerialNumbers() {
    return controller.getActiveDevicesSerialNumbers();
  }

  public Map<String, ?> setApplicationTitle(String newReportTitle) {
    return controller.setApplicationTitle(newReportTitle);
  }

  /**
   * Paired with setDragStartDelay; the getter yields a plain int while the setter returns the
   * controller's HashMap result.
   */
  public int getDragStartDelay() {
    return controller.getDragStartDelay();
  }

  /**
   * Declared to return HashMap rather than Map, so the controller's method must itself be declared
   * to return a HashMap or a subtype for this to compile; the same holds for
   * setDefaultClickDownTime.
   */
  public HashMap<String, ?> setDragStartDelay(int seconds) {
    return controller.setDragStartDelay(seconds);
  }

  /**
   * The six arguments are passed by position; parameter names here are not matched against the
   * controller's, so only their order and types have to line up with the controller's signature.
   */
  public Map<String, ?> dragDrop(String fromContext, String fromLocatoryType, int fromLocatorIndex, String toContext, int toIndex, int toLocatorIndex) {
    return controller.dragDrop(fromContext, fromLocatoryType, fromLocatorIndex, toContext, toIndex, toLocatorIndex);
  }

  /**
   * Six-argument drag; the five-argument overload further down goes to a different controller
   * overload, and which one runs is chosen at compile time by the argument list.
   */
  public Map<String, ?> drag(String locatorType, String locatorValue, int locatorIndex, int offsetX, int offsetY, int duration) {
    return controller.drag(locatorType, locatorValue, locatorIndex, offsetX, offsetY, duration);
  }

  public Map<String, ?> elementListSelect(String a, String b, int index, boolean click) {
    return controller.elementListSelect(a, b, index, click);
  }

  public Map<String, ?> runNativeAPICall(String packageName, String className, int methodIndex, String mapArg) {
    return controller.runNativeAPICall(packageName, className, methodIndex, mapArg);
  }

  public Map<String, ?> elementGetText(String a, String text, int index) {
    return controller.elementGetText(a, text, index);
  }

  public Map<String, ?> elementSendText(String a, String b, int index, String text) {
    return controller.elementSendText(a, b, index, text);
  }

  public Map<String, ?> elementSetProperty(String a, String b, int index, String name, String value) {
    return controller.elementSetProperty(a, b, index, name, value);
  }

  public Map<String, ?> setDevice(String modelName) {
    return controller.setDevice(modelName);
  }

  public Map<String, ?> clearDeviceLog() {
    return controller.clearDeviceLog();
  }

  public Map<String, ?> getDeviceLog() {
    return controller.getDeviceLog();
  }

  public Map<String, ?> closeKeyboard() {
    return controller.closeKeyboard();
  }

  /**
   * Two pinch overloads exist, this four-argument one and a later five-argument one ending in a
   * boolean; each reaches the controller overload with the same parameter list.
   */
  public Map<String, ?> pinch(boolean pinchIn, int elementIndex, int offsetX, int offsetY) {
    return controller.pinch(pinchIn, elementIndex, offsetX, offsetY);
  }

  public Map<String, ?> install(String appPath, boolean instrument, boolean isLocal) {
    return controller.install(appPath, instrument, isLocal);
  }

  public Map<String, ?> uninstall(String appPath) {
    return controller.uninstall(appPath);
  }

  public Map<String, ?> applicationClose(String appName) {
    return controller.applicationClose(appName);
  }

  public Map<String, ?> applicationClearData(String packageName) {
    return controller.applicationClearData(packageName);
  }

  public Map<String, ?> releaseDevice(String location, boolean removeApps, boolean board, boolean clearCloud) {
    return controller.releaseDevice(location, removeApps, board, clearCloud);
  }

  public Map<String, ?> getDevicesInformation() {
    return controller.getDevicesInformation();
  }

  public Map<String, ?> getConnectedDevices() {
    return controller.getConnectedDevices();
  }

  public String getAppTitle() {
    return controller.getAppTitle();
  }

  public Map<String, ?> launch(String id, boolean instrument, boolean reset) {
    return controller.launch(id, instrument, reset);
  }

  public Map<String, ?> hybridRunJavascript(String a, int index, String javascript) {
    return controller.hybridRunJavascript(a, index, javascript);
  }

  public Map<String, ?> sendText(String text) {
    return controller.sendText(text);
  }

  public Map<String, ?> swipe(String swipe, int index, int duration) {
    return controller.swipe(swipe, index, duration);
  }
  
  public Map<String, ?> flick(String swipe, int index) {
    return controller.flick(swipe, index);
  }

  public Map<String, ?> dragCoordinates(int x, int y, int dx, int dy, int duration) {
    return controller.dragCoordinates(x, y, dx, dy, duration);
  }

  /**
   * Two-argument form; the one-argument setNetworkConditions below forwards to the controller's
   * one-argument overload rather than calling this method with a default delay.
   */
  public Map<String, ?> setNetworkConditions(String net, int delay) {
    return controller.setNetworkConditions(net, delay);
  }

  public Map<String, ?> reboot(int timeout) {
    return controller.reboot(timeout);
  }

  public int getDefaultClickDownTime() {
    return controller.getDefaultClickDownTime();
  }

  /**
   * As with the drag-start delay, this value is read back as an int but written through a setter
   * that returns the controller's HashMap.
   */
  public HashMap<String, ?> setDefaultClickDownTime(int downTime) {
    return controller.setDefaultClickDownTime(downTime);
  }

  public Map<String, ?> clickCoordinate(int x, int y, int duration) {
    return controller.clickCoordinate(x, y, duration);
  }

  /**
   * The six-string and eight-argument collectSupportData overloads each go straight to the
   * matching controller overload; the shorter one does not call the longer one with default flags.
   */
  public Map<String, ?> collectSupportData(String a, String b, String c, String d, String e, String f) {
    return controller.collectSupportData(a, b, c, d, e, f);
  }

  public Map<String, ?> collectSupportData(String a, String b, String c, String d, String e, String f, boolean logs, boolean video) {
    return controller.collectSupportData(a, b, c, d, e, f, logs, video);
  }

  public String getClientID() {
    return controller.getClientID();
  }

  public Map<String, ?> getDeviceProperty(String device) {
    return controller.getDeviceProperty(device);
  }

  public Map<String, ?> elementGetProperty(String a, String b, int index, String property) {
    return controller.elementGetProperty(a, b, index, property);
  }

  public Map<String, ?> getInstalledApplications() {
    return controller.getInstalledApplications();
  }

  public Map<String, ?> getBrowserTabIdList() {
    return controller.getBrowserTabIdList();
  }

  public Map<String, ?> getCurrentBrowserTabId() {
    return controller.getCurrentBrowserTabId();
  }

  public Map<String, ?> getVisualDump(String source) {
    return controller.getVisualDump(source);
  }

  public Map<String, ?> setShowReport(boolean showReport) {
    return controller.setShowReport(showReport);
  }

  public Map<String, ?> deviceAction(String action) {
    return controller.deviceAction(action);
  }

  /**
   * The tab identifier is taken as a String and passed on unchanged, with no parsing to a number
   * here.
   */
  public Map<String, ?> switchToBrowserTab(String index) {
    return controller.switchToBrowserTab(index);
  }

  public Map<String, ?> setProperty(String name, String value) {
    return controller.setProperty(name, value);
  }

  public Map<String, ?> getCurrentApplicationName() {
    return controller.getCurrentApplicationName();
  }

  public Map<String, ?> getNetworkConnection(String availablePort) {
    return controller.getNetworkConnection(availablePort);
  }

  public Map<String, ?> run(String script) {
    return controller.run(script);
  }

  public Map<String, ?> setLocation(String latitude, String longitude) {
    return controller.setLocation(latitude, longitude);
  }

  public Map<String, ?> shake() {
    return controller.shake();
  }

  public Map<String, ?> setNetworkConditions(String net) {
    return controller.setNetworkConditions(net);
  }

  public Map<String, ?> drag(String a, String b, int x, int y, int dy) {
    return controller.drag(a, b, x, y, dy);
  }

  public Map<String, ?> releaseClient() {
    return controller.releaseClient();
  }

  public Map<String, ?> setDefaultTimeout(int seconds) {
    return controller.setDefaultTimeout(seconds);
  }

  public Map<String, ?> setShowPassImageInReport(boolean fullImage) {
    return controller.setShowPassImageInReport(fullImage);
  }

  /**
   * Ten arguments forwarded in order; the last is a long, so an int argument widens to it
   * automatically.
   */
  public Map<String, ?> startActivity(String a, String b, String c, String d, String e, String f, String g, String h, boolean instrument, long reset) {
    return controller.startActivity(a, b, c, d, e, f, g, h, instrument, reset);
  }

  public Map<String, ?> setSpeed(String newSpeed) {
    return controller.setSpeed(newSpeed);
  }

  /**
   * Full form of swipeWhileNotFound in which both shorter overloads end; of the three, only this
   * one calls the controller.
   */
  public Map<String, ?> swipeWhileNotFound(String swipe, int index, int c, String a, String element, int offset, int elementIndex, int swipeCount, boolean wait) {
    return controller.swipeWhileNotFound(swipe, index, c, a, element, offset, elementIndex, swipeCount, wait);
  }

  /**
   * Fills the third argument with 1000 and calls the eight-argument overload, so (swipe, 300, a,
   * element, 2, 5, true) becomes (swipe, 300, 1000, a, element, 2, 5, true).
   */
  public Map<String, ?> swipeWhileNotFound(String swipe, int swipeLength, String a, String element, int elementIndex, int swipeCount, boolean wait) {
    return swipeWhileNotFound(swipe, swipeLength, 1000, a, element, elementIndex, swipeCount, wait);
  }

  /**
   * Inserts 0 as the offset between element and elementIndex, so the example above reaches the
   * nine-argument call as (swipe, 300, 1000, a, element, 0, 2, 5, true); the duration lands in the
   * parameter that overload names c.
   */
  public Map<String, ?> swipeWhileNotFound(String swipe, int swipeLength, int duration, String a, String element, int elementIndex, int swipeCount, boolean wait) {
    return swipeWhileNotFound(swipe, swipeLength, duration, a, element, 0, elementIndex, swipeCount, wait);
  }

  public Map<String, ?> getNVProfiles() {
    return controller.getNVProfiles();
  }

  /**
   * state is a boxed Boolean, so null can be passed and reaches the controller unchanged; nothing
   * here unboxes it.
   */
  public Map<String, ?> setNetworkConnection(String netConnection, Boolean state) {
    return controller.setNetworkConnection(netConnection, state);
  }

  public Map<String, ?> getProperty(String property) {
    return controller.getProperty(property);
  }

  public Map<String, ?> pinch(boolean inOrOut, int x, int y, int factor, boolean remoteCall) {
    return controller.pinch(inOrOut, x, y, factor, remoteCall);
  }

  /**
   * Each touch method is a separate forward; this class does not track whether a touchDown is
   * pending, so a touchUp with no prior touchDown still goes to the controller.
   */
  public Map<String, ?> touchDown(String a, String elementName, int elementIndex) {
    return controller.touchDown(a, elementName, elementIndex);
  }

  public Map<String, ?> touchDownCoordinate(int x, int y) {
    return controller.touchDownCoordinate(x, y);
  }

  public Map<String, ?> touchMove(String a, String elementName, int elementIndex) {
    return controller.touchMove(a, elementName, elementIndex);
  }

  public Map<String, ?> touchMoveCoordinate(int x, int y) {
    return controller.touchMoveCoordinate(x, y);
  }

  public Map<String, ?> touchUp() {
    return controller.touchUp();
  }

  public Map<String, ?> getAllValues(String a, String property, String optionalArg) {
    return controller.getAllValues(a, property, optionalArg);
  }

  public Map<String, ?> getContextList() {
    return controller.getContextList();
  }

  public Map<String, ?> installWithCustomKeystore(String appPath, boolean instrument, boolean forceResign, String keystore, String a, String b, String c) {
    return controller.installWithCustomKeystore(appPath, instrument, forceResign, keystore, a, b, c);
  }

  public Map<String, ?> report(String text, boolean verifyExistence) {
    return controller.report(text, verifyExistence);
  }

  /**
   * startStepsGroup and stopStepsGroup are independent forwards; nothing here checks that they are
   * called in balanced pairs.
   */
  public Map<String, ?> startStepsGroup(String title) {
    return controller.startStepsGroup(title);
  }

  public Map<String, ?> stopStepsGroup() {
    return controller.stopStepsGroup();
  }

  public Map<String, ?> startAudioPlay(String path) {
    return controller.startAudioPlay(path);
  }

  public Map<String, ?> stopAudioPlay() {
    return controller.stopAudioPlay();
  }

  public Map<String, ?> simulateCapture(String path) {
    return controller.simulateCapture(path);
  }

  public Map<String, ?> startMonitor(String monitorName) {
    return controller.startMonitor(monitorName);
  }

  public Map<String, ?> setMonitorPollingInterval(int ms) {
    return controller.setMonitorPollingInterval(ms);
  }

  public Map<String, ?> getMonitorsData(String monitorName) {
    return controller.getMonitorsData(monitorName);
  }

  public Map<String, ?> getText(String elementName) {
    return controller.getText(elementName);
  }

  public Map<String, ?> verifyElementFound(String a, String type, int timeout) {
    return controller.verifyElementFound(a, type, timeout);
  }

  public Map<String, ?> setDefaultWebView(String view) {
    return controller.setDefaultWebView(view);
  }

}
