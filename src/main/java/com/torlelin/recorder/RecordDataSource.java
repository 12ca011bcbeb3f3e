/*
 * Supplies the recording state that a new recording session starts from.
 */
package com.torlelin.recorder;

public interface RecordDataSource {
    RecordingState getRecordData();
}
