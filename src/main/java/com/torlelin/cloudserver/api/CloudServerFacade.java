package com.torlelin.cloudserver.api;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The cloud server's remote API, as the agent calls it through the proxy that
 * {@link CloudServerClientFactory} creates. Calls that take a time pass the caller's clock, so the
 * server can allow for the difference between the two clocks.
 */
public interface CloudServerFacade {

   String getVersion();

   boolean isClientVersionSupported( String clientVersion );

   CloudServerUserInfo getCurrentUser();

   Collection<CloudServerProjectInfo> getCurrentUserProjects();

   CloudServerLicenseInfo checkLicense( Map<String, String> licenses );

   CloudServerLicenseInfo checkLicenseExpiration();

   Map<String, String> getCloudServerConfiguration();

   int getDefualtReservationTimeInHours();

   boolean isCollectSupportDataAllowedForAnyUser();

   List<CloudServerDeviceInfo> getDevices( long currentTimeInMillis );

   CloudServerDeviceInfo getDevice( String deviceId, long currentTimeInMillis );

   void updateDeviceInfo( CloudServerDeviceInfo device );

   void reserveDevice( String deviceId, String ownerUsername, String ownerHost, DateTime start, DateTime end, long currentTimeInMillis );

   void releaseDevice( String deviceId, String ownerUsername, String ownerHost, long currentTimeInMillis );

   void releaseDevice( String deviceId, String ownerUsername, String ownerHost, long currentTimeInMillis, boolean returnToShared );

   void setCurrentReservationHost( String deviceId, String host );

   Collection<CloudServerReservationInfo> getDeviceReservations( String deviceId, long currentTimeInMillis );

   void deleteReservation( String deviceId, DateTime start, DateTime end, long currentTimeInMillis );

   void updateReservation( String deviceId, DateTime start, DateTime end, long currentTimeInMillis );

   void sendLastDevicesInteractions( Map<String, Date> lastInteractions );

   void makeSureIosDeviceInitialized( String deviceId );

   byte[] getSigningDataFor( String deviceId );

   Collection<CloudServerApplicationInfo> getApplications();

   Collection<CloudServerApplicationInfo> getAllApplications();

   String getBundleIdForApplication( String applicationName, String applicationVersion );

   void installCloudApplication( String name, String path, boolean signWithInsights, boolean keepData );

   void installCloudApplicationByNameAndVersion( String name, String version, String path, boolean signWithInsights, boolean keepData, String keystorePath );

   void installCloudApplicationByID( long id, String path );

   void installCloudApplicationByID( long id, String path, boolean keepData );

   void installCloudApplicationByID( long id, String path, boolean signWithInsights, boolean keepData );

   void installCloudApplicationByID( long id, String path, boolean signWithInsights, boolean keepData, String keystorePath );

   void uninstallCloudApplication( String application, String version, boolean uninstallForAllUsers );

   String extractRemoteLangfilesForApplication( String applicationName, String deviceType );

   Collection<RestrictedAppInfo> getCurrentUserAndroidRestrictedApplications();

   Collection<CloudServerNVProfile> getNVProfiles();

   void applyProfile( String deviceId, String profileName, String timeZone, String startAppName );

   void cancelProfileApply( String deviceId, String profileName );

   NVStats getNVStats( String deviceId );

   AudioLineInfo getAudioLineInfo( String deviceId );

   List<CloudServerSim> getAllSimCardForAgent( String agent );

   List<CloudServerMssbTerminal> listMssbDevicesForDHM( String agent );

   void loadSimToDevice( String deviceId, CloudServerSim simCard );

   void unLoadSimToDevice( String deviceId );

   void initiateCallToDevice( String deviceId, String phoneNumber, String callbackUrl, int duration );

   void initiateSMSToDevice( String deviceId, String phoneNumber, String message, String callbackUrl );
}
