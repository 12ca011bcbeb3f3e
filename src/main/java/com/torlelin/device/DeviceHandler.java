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

    /**
     * Places the screen window when no manual placement applies: the platform picks its spot.
     */
    default void configureLocation() {
        if (getScreen() != null) getScreen().setLocationByPlatform(true);
    }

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
