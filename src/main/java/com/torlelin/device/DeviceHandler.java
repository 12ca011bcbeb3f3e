package com.torlelin.device;

/**
 * Controls the screen lifecycle of a device and supplies its handler factory.
 */
public interface DeviceHandler {

    void startScreen();

    void stopScreen();

    RecorderWindow getScreen();

    void setScreen(RecorderWindow window);

    boolean isScreenReady();

    void initScreen();

    void releaseScreen();

    DeviceHandlerFactory getHandlerFactory(Device device);
}
