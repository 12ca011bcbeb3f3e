package com.torlelin.cloudagent.api.wp;

/**
 * The cloud agent's Windows Phone device API.
 */
public interface WPDevicesService {

   String runWP8Command( int timeoutSec, String[] command );

   String getDeviceLog( int timeoutSec, String[] command );

   String runCommandOnDevice( String host, String url, String dataJson, int port );

   void runCodedUITest( String host, String deviceName, boolean emulator );
}
