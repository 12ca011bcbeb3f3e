/*
 * Starts playback of an audio file on the device and describes itself by the file's name.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.utils.ReporterFacade;

import java.nio.file.Paths;

public class PlayAudioAction extends NoScreenDeviceAction {
	
	private String audioFilePath;
	private String audioFileName;
	
	public PlayAudioAction(Device device, String audioFilePath) {
		super(device);
		this.audioFilePath = audioFilePath;
		// Only the last path element is kept, for log, report and description text.
		audioFileName = Paths.get(audioFilePath).getFileName().toString();
		setType(ActionType.PlayAudio);
	}
	
	@Override
	protected boolean internalExecute() {
		try {
			getDeviceForExecution().startAudioPlay(audioFilePath);
			return true;
		} catch (Exception e) {
			_log.warn("Failed to play audio file "+audioFileName+" on the device.", e);
			ReporterFacade.getInstance().reportError("Failed to play audio file "+audioFileName+" on the device.", "Play Audio");
			return false;
		}
	}
	
	@Override
	public String getActionDescription() {
		return "Play Audio: "+" "+audioFileName;
	}
}
