/*
 * Declares the operations iOS automation performs on a device. Identity and liveness queries,
 * touch, typing, swipe, long-press and pinch gestures, screenshots, UI dumps and instrumentation
 * start are required, while other features are optional defaults. Coordinates pass through a scale
 * factor: the getScaleFactorForModel overloads choose 0.5 or 1.0 from a model name or type, and
 * convert and scalePoint multiply a point by getScaleFactor. The extended tap falls back to the
 * three-argument tap, and the short pinch overload throws, which leaves the four-point pinch as
 * the one every implementation must provide.
 */
package com.torlelin.device.ios.automation;

import com.torlelin.device.dump.DumpOptions;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.CommandParams;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Map;

/**
 * Device operations used by iOS automation. Default methods throw OPERATION_FAILURE, or
 * INTERNAL_ERROR for ping and pinch, so an implementation only overrides what it supports.
 */
public interface IosDevice {

    /**
     * The model is lowercased, then compared exactly with "iphone 6", "iphone 6s" and "ipad pro"
     * and by prefix with "iphone7,2" and "iphone8,1". For example, "iPhone8,1" gives 0.5, while
     * "iPhone 6 Plus" and null give 1.0.
     */
    default double getScaleFactorForModel(String deviceModel){
        if(deviceModel != null &&
                (deviceModel.toLowerCase().equals("iphone 6") ||
                        deviceModel.toLowerCase().equals("iphone 6s") ||
                        deviceModel.toLowerCase().startsWith("iphone7,2") ||
                        deviceModel.toLowerCase().startsWith("iphone8,1") ||
                        deviceModel.toLowerCase().equals("ipad pro")))
        {
            return .5;
        }
        return 1.0d;
    }

    /**
     * The factor for an iPhone 6 mode (DeviceModel.getIosType): 0.5 for the iPhone 6 and 6s (mode
     * 1), as for their model names, and 1.0 otherwise.
     */
    default double getScaleFactorForModel(Integer iosType) {
        return iosType != null && iosType == 1 ? .5 : 1.0d;
    }

    /**
     * convert and scalePoint multiply both coordinates by this value.
     */
    double getScaleFactor();

    String getDeviceSerialNumber();

    boolean isAlive();

    String getDeviceUdid();

    void close();


    void tap(int x, int y, boolean fingerDown);

    /**
     * Count, duration and offset are ignored by default, so the call becomes a single tap(x, y,
     * fingerDown).
     */
    default void tap(int x, int y, boolean fingerDown, int count, int tapDuration, int elementTapOffset) {
        tap(x,y,fingerDown);
    }

    void type(String inputStr);

    default void  clearText(Point p){
        throw new InternalException(null, "clearText not implemented.", InternalException.OPERATION_FAILURE);
    }

    default void  closeKeyboard(){
        throw new InternalException(null, "closeKeyboard not implemented.", InternalException.OPERATION_FAILURE);
    }

    default void toggleKeyboardConnection() {
        throw new InternalException(null, "toggle keyboard connection not implemented.", InternalException.OPERATION_FAILURE);
    }

    default void clearSafariCache(){
        throw new InternalException(null, "clear safaru cach not implemented.", InternalException.OPERATION_FAILURE);
    }

    void swipe(int oldx, int oldy, int x, int y, long timeMillis, boolean horizontalBounce, int fingers);

    void longPress(int x, int y, long pressDurationMillis);

    void setAccessibilityEnabled(boolean isEnabled);

    String getScreenshotImage(boolean imageOverlay);

    default String runScript(String script) {
        throw new InternalException(null, "runScript is not implemented.", InternalException.OPERATION_FAILURE);
    }

    void pressHomeButton();

    void pressLockButton();

    default boolean ping() {
        throw new InternalException(null, "Ping is not implemented.", InternalException.INTERNAL_ERROR);
    }

    /**
     * Always fails unless overridden; pinch with four explicit points is the gesture
     * implementations are expected to provide.
     */
    default void pinch(boolean zoomIn, Point center, Point finger1, long millis, boolean anchorEndFinger) {
        throw new InternalException(null, "should use pinch(Point,Point,Point,Point,long)", InternalException.INTERNAL_ERROR);
    }

    /**
     * This is abstract, so every implementation must supply it, and the shorter pinch overload's
     * default throws and names this form.
     */
    void pinch(Point firstTouchStart, Point firstTouchEnd, Point secondTouchStart, Point secondTouchEnd, long millis);

    default void setLocation(String longitude, String latitude) {
        throw new InternalException(null, "setLocation is not implemented.", InternalException.OPERATION_FAILURE);
    }

    default void shake() {
        throw new InternalException(null, "shake is not implemented.", InternalException.OPERATION_FAILURE);
    }

    String dump(DumpOptions options) ;

    default String operate(String jsonOp,int timeOutSec,int tapDuration,int elementTapOffset,int allowEmptyResult, String orientation, String dumpId){
        throw new InternalException(null, "operate not implemented.", InternalException.OPERATION_FAILURE);
    }

    default boolean checkPortOnDevice(int port) {
        throw new InternalException(null, "checkPortOnDevice not implemented.", InternalException.OPERATION_FAILURE);
    }

    void startInstrumentation(String screenShotCompression, int imageScaling, int compressionQuality, int imageBufferLength, int quality, String bundleId, String dataFolderPath,boolean flagEnableSkipNotVisibleNodes,boolean flagCropImage);

    String[] runCommand(String mode, int x, int y, int xe, int ye, int length );

    String getDeviceModel();

    boolean isReady();

    String getDeviceLanguage();

    default void performGesture(String desc,int duration){
        throw new InternalException(null, "Perform gesture not implemented.", InternalException.OPERATION_FAILURE);
    }

    default void moveWheel(String shape,int radiusX,int radiusY,int numIterations,int clockwise,String color,int feather,String targetedAppName){
        throw new InternalException(null, "Moving wheel is not implemented.", InternalException.OPERATION_FAILURE);
    }

    default String getDeviceTime(){
        throw new InternalException(null,"getDeviceTime not implemented.", InternalException.OPERATION_FAILURE);
    }

    default void handleAllAlerts(Map<String, Object> rules) {
        throw new InternalException(null, "handleAllAlerts not implemented.", InternalException.OPERATION_FAILURE);
    }
    /**
     * Declared alongside handleAllAlerts but independent of it, so overriding one leaves the other
     * throwing.
     */
    default boolean didHandleAllAlerts(Map<String, Object> rules) {
        throw new InternalException(null, "didHandleAllAlerts not implemented.", InternalException.OPERATION_FAILURE);
    }
    default String getVersion(){
        throw new InternalException(null, "getVersion not implemented.", InternalException.OPERATION_FAILURE);
   }
   default String getFrontMostAppDisplayName(){
        throw new InternalException(null, "getFrontMostAppDisplayName not implemented.", InternalException.OPERATION_FAILURE);

   }
   default void setImageScaleFactor(final int num){
       throw new InternalException(null, "setImageScaleFactor not implemented.", InternalException.OPERATION_FAILURE);
   }

    default void launch(String identifier, long waitForQuiescenceDurationMillis, CommandParams options){
        throw new InternalException(null, "launch not implemented.", InternalException.OPERATION_FAILURE);
   }

    default void setQuality(int quality){
        throw new InternalException(null, "setQuality not implemented.", InternalException.OPERATION_FAILURE);
    }

    default void setImageRate(final long num){
        throw new InternalException(null, "setImageRate not implemented.", InternalException.OPERATION_FAILURE);
    }

    default void clickVolume(boolean isVolumeUp){
        throw new InternalException(null, "clickVolume not implemented.", InternalException.OPERATION_FAILURE);
   }

    /**
     * Throws with the same message as clickVolume instead of calling clickVolume(true), so both
     * need overriding for volume-up support.
     */
    default void clickVolumeUp(){
        throw new InternalException(null, "clickVolume not implemented.", InternalException.OPERATION_FAILURE);
    }

    default Dimension getScreenSize(){
        throw new InternalException(null, "clickPower not implemented.", InternalException.OPERATION_FAILURE);
    }

    default String restartSession(){
        throw new InternalException(null, "restartPaltiel not implemented.", InternalException.OPERATION_FAILURE);
    }

    /**
     * Does nothing rather than throw, so callers can reset any implementation without catching an
     * exception.
     */
    default void reset() {
    }


    /**
     * Each coordinate is multiplied by getScaleFactor and truncated toward zero, so at 0.5 the
     * point (301, 201) becomes (150, 100). A null point throws NullPointerException.
     */
    default Point convert(Point point) {
        return new Point(new Double(point.getX() * getScaleFactor()).intValue(), new Double(point.getY() * getScaleFactor()).intValue());
    }

    /**
     * Applies the same scaling as convert, for callers holding raw ints.
     */
    default Point scalePoint(int x, int y){
        return convert(new Point(x, y));
    }

    default void setAlertsHandlingRules(Map<String, Object> rules) {
        throw new InternalException(null, "setAlertsHandlingRules not implemented.", InternalException.OPERATION_FAILURE);
    }
    default void setDumpParameters(String parametersAsString) {
        throw new InternalException(null, "setDumpParameters not implemented.", InternalException.OPERATION_FAILURE);
    }

    default void activateVoiceAssistance(String s) {
        // The message names an OS version requirement, but the default throws OPERATION_FAILURE on
        // any device unless overridden.
        throw new InternalException(null, "Only available in iOS 11.0 or higher.", InternalException.OPERATION_FAILURE);
    }
}
