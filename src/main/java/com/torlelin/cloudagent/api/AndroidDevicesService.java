package com.torlelin.cloudagent.api;

import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.image.OperationResult;

import java.awt.Dimension;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * The cloud agent's service for the Android devices attached to it, called remotely through the
 * proxy of AgentManagementClientFactory.createAndroidService. Devices are named by their serial
 * number; the agent does the work.
 */
public interface AndroidDevicesService {

   boolean isAdbConnected();

   String[] getAllAndroidDevices();

   /** The agent port that streams device-list changes to the listeners added below. */
   int getAndroidConnectionServingPort();

   void addAndroidDeviceListChangeListener( byte[] listenerKey, String serialNumber );

   void removeAndroidDeviceListChangeListener( byte[] listenerKey, String serialNumber );

   boolean isOnline( String serialNumber );

   boolean isOffline( String serialNumber );

   boolean isEmulator( String serialNumber );

   String getName( String serialNumber );

   String getLanguage( String serialNumber );

   Future<Integer> getBattery( String serialNumber );

   String getDeviceProperty( String serialNumber, String name );

   String getDeviceSystemProperty( String serialNumber, String name );

   Map<String, String> getProperties( String serialNumber );

   String executeShellCommand( String serialNumber, String command, long timeout );

   byte[] getDeviceScreenshot( String serialNumber );

   void createForward( String serialNumber, int localPort, int remotePort );

   void removeForward( String serialNumber, int localPort, int remotePort );

   /** Pushes a file uploaded to the agent before (its path on the agent) to the device. */
   void pushFile( String serialNumber, String uploadedFile, String destinationDevicePath );

   /** Pulls a device file to the agent and returns its name there. */
   String pullFilePathToDHM( String serialNumber, String sourceDevicePath );

   void installPackage( String serialNumber, String packagePath, boolean reinstall, String... extraArgs );

   String uninstallPackage( String serialNumber, String packageName );

   void rebootDevice( String serialNumber, String into );

   void startCollectingDeviceEvents( String serialNumber );

   String getCollectedDeviceEvents( String serialNumber );

   int getDeviceLoggingServicePort();

   void registerAndroidLogger( String serialNumber, byte[] loggerKey );

   void stopAndroidLogger( String serialNumber, byte[] loggerKey );

   boolean isAndroidLoggerRunning( String serialNumber );

   String chromeDriverExecuteScript( String serialNumber, String script, long timeout );

   void chromeDriverNavigate( String serialNumber, String url );

   String chromeDriverGetActiveTabId( String serialNumber );

   List<String> chromeDriverGetTabIdList( String serialNumber );

   boolean chromeDriverSwitchToTab( String serialNumber, String tabId );

   void chromeDriverClose( String serialNumber );

   int getUiautomatorImagesServicePort();

   int getUiautomatorMonitorServicePort();

   InputStream createScreenStream( String serialNumber );

   InputStream createMonitorsStream( String serialNumber );

   void startUIAutomatorScreenConnection( String serialNumber );

   void startUIAutomatorMonitorConnection( String serialNumber );

   void setScreenMode( String serialNumber, ScreenRunMode mode );

   boolean isAppRestricted( String serialNumber, String automatorStatus );

   void uiautomatorInit( String serialNumber );

   void uiautomatorClose( String serialNumber );

   void uiautomatorUnlockDevice( String serialNumber );

   String uiautomatorGetForegroundPackage( String serialNumber );

   String uiautomatorGetDeviceTime( String serialNumber );

   String uiautomatorGetDisplayMetrics( String serialNumber );

   String uiautomatorDumpWindowHierarchy( String serialNumber );

   String uiautomatorRunAdbShell( String serialNumber, String command );

   void uiautomatorInjectText( String serialNumber, String text );

   void uiautomatorSendText( String serialNumber, String text, int millis, boolean enterBefore );

   OperationResult uiautomatorSendText( String serialNumber, String className, int x, int y, int width, int height, String text );

   OperationResult uiautomatorSwipeText( String serialNumber, String className, int x, int y, int width, int height, String text );

   void uiautomatorClick( String serialNumber, int x, int y );

   void uiautomatorDoubleClick( String serialNumber, int x, int y, long downTime );

   void uiautomatorLongClick( String serialNumber, int x, int y, int timeToHold );

   void uiautomatorTouchDown( String serialNumber, int x, int y );

   void uiautomatorTouchMove( String serialNumber, int x, int y );

   void uiautomatorTouchUp( String serialNumber, int x, int y );

   void uiautomatorSwipe( String serialNumber, int startX, int startY, int endX, int endY, int duration, long downTime, boolean useSubIntervals, Dimension dimension );

   void uiautomatorFlickSwipe( String serialNumber, int startX, int startY, int endX, int endY, int segments );

   void uiautomatorSetFlickSwipe( String serialNumber, boolean flick );

   void uiautomatorPinch( String serialNumber, boolean zoomIn, boolean matchParent, int x, int y, int distance );

   void uiautomatorChangeOrientation( String serialNumber, boolean landscape );

   void uiautomatorSetQuality( String serialNumber, int quality );

   void uiautomatorSetRefresh( String serialNumber, int rate );

   void uiautomatorStartBatteryMonitor( String serialNumber, boolean monitorBattery );

   void uiautomatorStopBatteryMonitor( String serialNumber );
}
