package com.torlelin.imagestudio;

/**
 * Finds the video recorder of a device: recorders are registered with the dialog registry under
 * DialogKey.VideoCore.
 */
public final class VideoManager {
    private VideoManager() {
    }

    public static DialogRegistry getInstance() {
        return DialogRegistry.getInstance();
    }
}
