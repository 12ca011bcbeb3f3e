package com.torlelin.cloudagent.api;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Map;

/**
 * The cloud agent's iOS automation API; every call names the device by its serial number.
 */
public interface IosAutomationService {

   boolean launchPaltielAgain( String serialNumber );

   String getVersion( String serialNumber );

   void click( String serialNumber, int x, int y, boolean left );

   void repeatedClick( String serialNumber, int x, int y, boolean left, int count, int interval, int tapDownDelay );

   void longClick( String serialNumber, int x, int y, long millis );

   void type( String serialNumber, String text );

   void clearText( String serialNumber, Point elementCoordinates );

   void closeKeyboard( String serialNumber );

   void toggleKeyboardConnection( String serialNumber );

   void clearSafariCache( String serialNumber );

   String dump( String serialNumber, String dumpOptionsJson );

   void sendSwipe( String serialNumber, int x, int y, int endX, int endY, long speed, boolean fullSwipe, int delta );

   void changeOrientation( String serialNumber, boolean enable );

   String getOrientation( String serialNumber, boolean fullResolution );

   void pinch( String serialNumber, Point p1, Point p2, Point p3, Point p4, long timeMillis );

   void select( String serialNumber, String uiElement, int index, int offsetX, int offsetY, int maxDepth, String property, String functionName, boolean once, boolean useRegex );

   void movePickerWheelBy( String serialNumber, String currentPropertyValue, int index, int offsetX, int offsetY, int maxDepth, String typeDispSwipeWheels, int delta, String typeWheel );

   String[] getPickerValues( String serialNumber, String property, int index, int offsetX, int offsetY, int maxDepth, int i );

   void setImageQuality( String serialNumber, int quality );

   void setImageRate( String serialNumber, int rate );

   void setImageScaleFactor( String serialNumber, int scaleFactor );

   String getDeviceTime( String serialNumber );

   void handleAllAlerts( String serialNumber, Map<String, Object> config );

   boolean didHandleAllAlerts( String serialNumber, Map<String, Object> config );

   void setAlertsHandlingRules( String serialNumber, Map<String, Object> config );

   void activateVoiceAssistance( String serialNumber, String text );

   void clickVolume( String serialNumber, boolean up );

   void clickPower( String serialNumber );

   Dimension getScreenSize( String serialNumber );

   void launch( String serialNumber, String bundleId, long timeout, Map<String, Object> extraInfo, boolean fail, boolean relaunch );

   String getFrontMostAppDisplayName( String serialNumber );

   void performGesture( String serialNumber, String gestureType, int gestureId );

   void home( String serialNumber );

   void doubleHome( String serialNumber );

   String getLocalWiFiAddress( String serialNumber );

   String getDeviceLockStatus( String serialNumber );
}
