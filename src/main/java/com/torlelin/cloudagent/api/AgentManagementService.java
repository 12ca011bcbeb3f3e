package com.torlelin.cloudagent.api;

/**
 * The cloud agent's management API: its version, device ownership, tunnels to devices and adb.
 */
public interface AgentManagementService {

   String getVersion();

   void addDeviceOwnership( CloudDeviceInfo device );

   void removeDeviceOwnership( String deviceId );

   /** Opens a tunnel from an agent port to localAddr:localPort and returns the agent port. */
   int openTunnel( String username, String hostname, String deviceId, String localAddr, int localPort );

   void closeTunnel( int port );

   int getFreePort();

   int getAndroidPort();

   String runAdbShell( long timeoutInMs, String[] args );

   /** A path in the agent host's temporary folder. */
   String getTempFilePath();

   byte[] readTempFile( String path );

   void deleteTempFile( String path );

   /** Answers size bytes, for measuring the throughput of the connection. */
   byte[] sendTestData( int size );
}
