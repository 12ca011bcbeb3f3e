/*
 * Describes a screen source: its current rotation, listeners for value changes, and its size as a
 * string.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.Orientation;
import com.torlelin.device.ValueChangeListener;

interface ScreenConfigurable {
    Orientation getRotation();

    void addListener(final ValueChangeListener rotationChangeListener);

    void removeListener(final ValueChangeListener orientationChangeListener);

    String getScreenSize();
}
