package com.torlelin.ios.simulator;

/***
 * This class represents the frame of a simulator window on the host display.
 */
public class WindowFrame {
    /**
     * Window position and size on the host display, plus the display scale factor.
     */
    public final int windowX;
    public final int windowY;
    public final int windowWidth;
    public final int windowHeight;
    public final double scale;

    public WindowFrame(int windowX, int windowY, int windowWidth, int windowHeight, double scale) {
        this.windowX = windowX;
        this.windowY = windowY;
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
        this.scale = scale;
    }
}
