package com.torlelin.imagestudio;

/**
 * The kinds of per-device helpers kept in the DialogRegistry: the video recorder itself and the
 * action recorder that drives it from the UI.
 */
public enum DialogKey
{
    VideoCore,
    VideoUi
}
