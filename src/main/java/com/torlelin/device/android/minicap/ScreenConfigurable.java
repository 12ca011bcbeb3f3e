package com.torlelin.device.android.minicap;

import com.torlelin.device.ValueChangeListener;

/**
 * Rotation and orientation changes are reported to the listeners given here.
 */
interface ScreenConfigurable extends DeviceSupplier {
    void setRotation(final ValueChangeListener rotationChangeListener);

    void setOrientation(final ValueChangeListener orientationChangeListener);

    String getScreenSize();
}
