/*
 * Static holder for the recording status; RecordingController registers itself here when it is
 * constructed.
 */
package com.torlelin.recorder;

public class RecordingStatusHolder {
    private static RecordingStatus instance = null;
    
    public static RecordingStatus getInstance() {
        return instance;
    }
    
    public static void setInstance(RecordingStatus i) {
        instance = i;
    }
}
