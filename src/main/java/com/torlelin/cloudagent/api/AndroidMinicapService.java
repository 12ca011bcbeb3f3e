package com.torlelin.cloudagent.api;

import java.io.InputStream;

/**
 * The cloud agent's Android screen-capture API.
 */
public interface AndroidMinicapService {

   int getDeviceServingPort( String serialNumber );

   void startScreenConnection( String serialNumber, int quality, int refreshRate, int scale );

   InputStream createScreenStream( String serialNumber, int quality, int refreshRate, int scale );

   void setScreenRefreshRate( String serialNumber, int refreshRate );

   void setScreenQuality( String serialNumber, int quality );

   void stopScreenConnection( String serialNumber );
}
