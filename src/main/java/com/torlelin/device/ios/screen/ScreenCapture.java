/*
 * Contract for a running screen capture: frame listener, shutdown, status, frame interval and
 * image quality.
 */
package com.torlelin.device.ios.screen;

/**
 * The Interface ScreenCapture.
 */
public interface ScreenCapture {
    void setListener(ScreenListener listener);

    void close();

    boolean isCapturing();

    void setInterval(long interval);

    void setQuality(int quality);
}
