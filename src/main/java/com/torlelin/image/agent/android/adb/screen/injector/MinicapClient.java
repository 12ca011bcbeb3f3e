package com.torlelin.image.agent.android.adb.screen.injector;

import java.awt.image.BufferedImage;

/**
 * Due to the basic functionality shared between local and remote minicap services,
 * This interface is used to provide polymorphic dispatching between the 2 options.
 **/

public interface MinicapClient {

    /**
     * Starts Stream
     */
    void startStream(int quality, int refreshRate);

    /**
     * Sets the refresh rate.
     * @param refreshRate
     *             the refresh rate
     */
    void setRefreshRate(int refreshRate);

    /**
     * Sets the screen quality.
     * @param quality
     *             scale percentage
     */
    void setQuality(int quality);

    /**
     * Screen capture.
     * @return the image
     */
    BufferedImage getImage();

    /**
     * Release resources
     */
    void release();

    /**
     * get connection status
     * @return the flag
     */
    boolean isAlive();

}
