/*
 * Contract for recorders: register listeners and a screen recorder, launch, publish events and
 * kill.
 */
package com.torlelin.recorder;

public interface Recorder 
{
	void setRecordEventListener(EventListener...listeners);
	void launch(boolean isJava,boolean useITunes);
	void publishEvent(RecordedEvent e);
	void kill();
	void setScreenRecorder(ScreenCaptureThread screenRecorder);
}
