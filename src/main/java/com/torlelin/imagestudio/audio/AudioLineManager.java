/*
 * Keeps an in-memory map from device name to AudioChannel, filled when the enum is initialized
 * from an AudioDataAccess (properties by default) and saved through it after each change. Lookups
 * answer which lines a device uses and which devices share a line, and setDeviceAudioSupported
 * copies the result onto the Device found by DeviceManager. The host's mixer names come from
 * AudioUtils rather than from the map.
 */
package com.torlelin.imagestudio.audio;

import com.torlelin.audio.AudioUtils;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

/**
 * Enum singleton: the constructor runs once and loads saved channels before first use.
 */
public enum AudioLineManager {
	INSTANCE;
	
	private Logger log = Logger.getLogger(AudioLineManager.class);
	private AudioDataAccess audioDataAccess;
	/**
	 * Keyed by device name as taken from the property keys; entries are never removed, only their
	 * lines set to null.
	 */
	private Map<String, AudioChannel> devicesToAudioChannels = new HashMap<>();

	AudioLineManager() {		
		audioDataAccess = new PropertiesAudioDataAccess();
		generateDevicesFromDAO();
	}

	/**
	 * Reloading merges into the existing map without clearing it, so entries from the previous
	 * source stay unless overwritten.
	 */
	public void setAudioDataAccess(AudioDataAccess dao) {
		this.audioDataAccess = dao;
		generateDevicesFromDAO();
	}

	private void generateDevicesFromDAO() {
		Map<String, String> audioProperties = audioDataAccess.loadAudioProperties();
		for (Entry<String, String> entry : audioProperties.entrySet()) {
			// "dev1.audio.in" becomes device "dev1" with the value as its input line; keys with
			// other suffixes are ignored.
			if (entry.getKey().endsWith(".audio.in")) {
				putDeviceAudioLine(entry.getKey().replace(".audio.in", ""), entry.getValue(),  true);
			} else if(entry.getKey().endsWith(".audio.out")) {
				putDeviceAudioLine(entry.getKey().replace(".audio.out", ""), entry.getValue(),  false);
			}
		}
	}
	/**
	 * Creates the channel on first use and then updates it in place, so the in and out entries for
	 * one device end up in the same object.
	 */
	private void putDeviceAudioLine(String deviceName, String value, boolean isInLine) {
		AudioChannel audioChannel = devicesToAudioChannels.get(deviceName);
		if(audioChannel == null) {
			audioChannel = new AudioChannel();			
		}
		if(isInLine) {			
			audioChannel.setInLine(value);
		} else {			
			audioChannel.setOutLine(value);
		}
		devicesToAudioChannels.put(deviceName, audioChannel);
	}

	public void putChannelToDevice(String deviceName, AudioChannel channel) {
		if(deviceName == null) {
			log.warn("Failed to set device channel");
			return;
		}
		// Both lines are replaced, so a null in the given channel clears that side; the device
		// flag is then recomputed and the channel saved.
		putDeviceAudioLine(deviceName, channel.getInLine(), true);
		putDeviceAudioLine(deviceName, channel.getOutLine(), false);
		setDeviceAudioSupported(deviceName);
		writeToDisk(deviceName, channel);
	}

	/**
	 * Clears one side and saves; the device's audio-supported flag is not recomputed here.
	 */
	public void removeDeviceChannel(String songId, boolean isIn) {
		AudioChannel audioChannel = devicesToAudioChannels.get(songId);
		if(audioChannel == null) {
			return;
		} else {
			if(isIn) {
				audioChannel.setInLine(null);
			} else {
				audioChannel.setOutLine(null);
			}
		}
		writeToDisk(songId, audioChannel);
	}
	
	/**
	 * A device counts as supported when either line is set; an unknown or null id gives false.
	 */
	public boolean isDeviceAudioSupported(String deviceId) {
		return getDeviceInline(deviceId)  != null || getDeviceOutline(deviceId) != null;
	}

	private void writeToDisk(String deviceName, AudioChannel channel) {
		audioDataAccess.saveChannel(deviceName, channel);
	}

	public List<String> getInLines() {
		return getLocalLineNames(true);
	}
	
	public List<String> getOutLines() {
		return getLocalLineNames(false);
	}

	/**
	 * Lists the host's mixers from AudioUtils, independent of any device mapping.
	 */
	private List<String> getLocalLineNames(boolean isInLine) {
	    return Arrays.asList(AudioUtils.getMixerNames(isInLine));
	}

	public String getDeviceInline(String deviceId) {
		if (deviceId == null || getDeviceAudioChannel(deviceId) == null) {
			return null;
		}
		return getDeviceAudioChannel(deviceId).getInLine();
	}

	public String getDeviceOutline(String deviceId) {
		if (deviceId == null || getDeviceAudioChannel(deviceId) == null) {
			return null;
		}
		return getDeviceAudioChannel(deviceId).getOutLine();
	}

	public AudioChannel getDeviceAudioChannel(String deviceId){
		return devicesToAudioChannels.get(deviceId);
	}
	
	public List<String> getInLineChannelDevices(String inlineName){
		return getDevicesFromChannel(inlineName, true);
	}
	
	public List<String> getOutLineChannelDevices(String outLineName) {
		return getDevicesFromChannel(outLineName, false);
	}

	/**
	 * Exact, case-sensitive match on the line name; result order follows HashMap iteration.
	 */
	List<String> getDevicesFromChannel(String lineName, boolean inChannel) {
		List<String> result = new ArrayList<>();
		for (Entry<String, AudioChannel> entry: devicesToAudioChannels.entrySet()){
			AudioChannel audioChannel = entry.getValue();
			String channelName = inChannel ? audioChannel.getInLine() : audioChannel.getOutLine();
			if (channelName != null && channelName.equals(lineName)){
				result.add(entry.getKey());
			}
		}
		return result;
	}
	
	/**
	 * The device is marked as supporting audio when isDeviceAudioSupported holds. Throws if findDevice returns null.
	 */
	public void setDeviceAudioSupported(String deviceId) {
		Device device = DeviceManager.getInstance().findDevice(deviceId);
		boolean supported = isDeviceAudioSupported(deviceId);
		if(supported){			
			device.setAudioSupported(true);
		} else {
			device.setAudioSupported(false);
		}
	}
}
