package com.torlelin.cloudagent.api;

import java.io.InputStream;

/**
 * Streams an iOS device's screen from the cloud agent, one stream per session id.
 */
public interface IosScreenStreamService {

   InputStream startScreenStream( String serialNumber, String sessionId );

   void stopScreenStream( String serialNumber, String sessionId );
}
