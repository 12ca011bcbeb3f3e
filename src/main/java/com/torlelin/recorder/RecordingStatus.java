package com.torlelin.recorder;

/**
 * Read-only view of the recording state, reached through RecordingStatusHolder.
 */
public interface RecordingStatus {
    
    /**
     * Returns true if the recording was started outside of an application.
     * 
     * @return
     */
    boolean isOutsideApp();

    /**
     * Returns true while a recording is in progress.
     * 
     * @return
     */
    boolean isRecording();

	String getApplicationName();

	String getStatusLabel();
}
