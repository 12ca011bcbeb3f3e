package com.torlelin.cloudagent.api;

import com.torlelin.cloudagent.api.ScreenConnectionListener.ScreenProviderServiceType;

import java.util.List;
import java.util.Map;

/**
 * The cloud agent's service for the iOS devices attached to it, called remotely through the proxy
 * of AgentManagementClientFactory.createIosService. Devices are named by their serial number
 * (UDID); the agent does the work.
 */
public interface IosDevicesService {

   boolean startIosDebugServer();

   boolean stopIosDebugService();

   void verifyDeviceStable( String serialNumber );

   boolean unlockDevice( String serialNumber );

   void sendHome( String serialNumber );

   void rebootDevice( String serialNumber );

   Map<String, String> getDeviceProperties( String serialNumber );

   String getDeviceLog( String serialNumber, int timeout );

   /** The syslog lines gathered since the last call, as text. */
   Object getSyslogData( String serialNumber );

   void stopSyslogCollection( String serialNumber );

   void setLocation( String serialNumber, String latitude, String longitude );

   void clearLocation( String serialNumber );

   List<String> getInstalledApplications( String serialNumber, boolean includeAll );

   List<IosApplicationInfo> getApplicationsInfo( String serialNumber );

   /** The application's Info.plist entries (NSBundleId, NSBundleDisplayName...), or null. */
   Map<String, Object> getAppProps( String serialNumber, String application );

   /** Installs a file uploaded to the agent before (its path on the agent). */
   void installApplication( String uploadedFile, String serialNumber );

   void uninstallApplication( String bundleId, String serialNumber );

   /** Launches the installed application; false when it didn't start. */
   boolean launchApplication( String bundleId, String serialNumber );

   List<IosRunningProcess> getRunningProcesses( String serialNumber );

   String getCurrentFrontMostApp( String serialNumber );

   String getLastFrontMostApp( String serialNumber );

   void createInstrumentsConnection( String uploadedAppPath, String serialNumber, String uiAutomationScript, String bundleId );

   boolean getCachedInstrumentsConnection( String serialNumber );

   void closeInstrumentsConnection( String serialNumber );

   /** The messages the device's instruments connection wrote since the last call. */
   String[] getInstrumentsConnectionOutput( String serialNumber );

   boolean isUiAutomationConnectionAvailable( String serialNumber );

   boolean isXCConnectionAvailable( String serialNumber );

   void closeXCConnection( String serialNumber );

   void closeXCConnectionForcibly( String serialNumber );

   void createWebinspectorConnection( String serialNumber );

   Map<Integer, String[]> webinspectorGetTabs( String serialNumber );

   void webinspectorNavigate( String serialNumber, String sessionId );

   String webinspectorRunJs( String serialNumber, String js );

   String webinspectorRunJs( String serialNumber, String js, Integer sessionId );

   void webinspectorClose( String serialNumber );

   byte[] getDeviceScreenshotPng( String serialNumber );

   void onScreenshotSupplierConnectionStart( String serialNumber, ScreenProviderServiceType type );

   void onScreenshotSupplierConnectionStop( String serialNumber, ScreenProviderServiceType type );

   boolean isValeriaEnabled( String handset, String host, CloudApiOpReasoning reasoning );

   void startDeviceResourceUsageInfo( String serialNumber );

   IosDeviceResourceInfo getDeviceLastResourceInfo( String serialNumber );

   void stopDeviceResourceUsageInfo( String serialNumber );

   void startEnergyMonitor( String serialNumber, String applicationId );

   String getLastEnergySample( String serialNumber, String applicationId );

   void stopEnergyMonitor( String serialNumber, String applicationId );
}
