package com.torlelin.device.ios.screen;

import java.awt.image.BufferedImage;

/**
 * The listener interface for receiving screen events.
 */
public interface ScreenListener {

    /**
     * New screen.
     *
     * @param screen the screen
     */
    public void newScreen(BufferedImage screen);
}
