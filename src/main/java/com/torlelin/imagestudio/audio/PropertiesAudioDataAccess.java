/*
 * Reads and writes audio lines as "<device>.audio.in" and "<device>.audio.out" entries in the
 * shared StudioConfiguration properties.
 */
package com.torlelin.imagestudio.audio;

import com.torlelin.imagestudio.model.StudioConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesAudioDataAccess implements AudioDataAccess {

	@Override
	public Map<String,String> loadAudioProperties() {
		Map<String,String> result = new HashMap<>();
		Properties properties = StudioConfiguration.getInstance2().getProperties();
    	for (Object key: properties.keySet()) {
			if(key.toString().endsWith(".audio.in") || key.toString().endsWith(".audio.out")) {				
				result.put(key.toString(), properties.getProperty(key.toString()));
			}
    	}
		return result;
	}

	@Override
	public void saveChannel(String deviceId, AudioChannel audioChannel) {
		// Each save starts its own thread, so the caller returns before either property is set,
		// and two saves for one device have no fixed order.
		Runnable runnable = () -> {
			StudioConfiguration.getInstance2().setProperty(deviceId + ".audio.in", audioChannel.getInLine());
			StudioConfiguration.getInstance2().setProperty(deviceId + ".audio.out", audioChannel.getOutLine());
		};
		new Thread(runnable).start();
	}
	
}
