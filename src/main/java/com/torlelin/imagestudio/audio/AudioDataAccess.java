/*
 * Storage for per-device audio lines: loads raw properties and saves one channel.
 */
package com.torlelin.imagestudio.audio;

import java.util.Map;

public interface AudioDataAccess {
    
	Map<String,String> loadAudioProperties();
	void saveChannel(String deviceId, AudioChannel audioChannel);

}
