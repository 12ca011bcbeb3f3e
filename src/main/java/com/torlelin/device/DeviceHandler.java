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

    /**
     * Takes the window that shows the device as its screen, when it is a recorder window.
     */
    default void attachDialog(javax.swing.JFrame dialog) {
        if (dialog instanceof RecorderWindow) {
            setScreen((RecorderWindow) dialog);
        }
    }
}
