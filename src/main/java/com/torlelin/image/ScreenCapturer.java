/*
 * Supplies screen images by capturing the full default screen with AWT Robot, wrapped in a
 * ScreenFrame bound to WindowsDesktopDevice.
 */
package com.torlelin.image;

import com.torlelin.device.screen.Screen;
import com.torlelin.device.screen.ScreenFrame;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;

public class ScreenCapturer implements ScreenProvider {
    public ScreenFrame captureScreen(boolean debug) {
        try {
            // AWTException or HeadlessException from Robot, and any other failure, is rethrown
            // unchecked.
            return new ScreenFrame(new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())), -1, WindowsDesktopDevice.getInstance());
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Dimension getPhysicalScreenSize() {
        return Toolkit.getDefaultToolkit().getScreenSize();
    }

    @Override
    public Screen getScreen(boolean b) {
        return captureScreen(b);
    }
}
