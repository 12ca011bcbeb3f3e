/*
 * Contract for a minicap-backed service that also supplies devices, listens for value changes and
 * can be disconnected. It adds screen drawing, orientation and scale checks, and per-listener
 * state keyed by screen size.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.ValueChangeListener;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.utils.concurrent.Disconnectable;
import com.torlelin.utils.concurrent.Timeout;

public interface MinicapService extends DeviceSupplier,
        ValueChangeListener, Disconnectable {

    @Override
    boolean isRunning();

    ScreenDraw createScreenDraw(int bitsPerPixel, Timeout duration);

    boolean waitForState(IMinicapClientListener target, long screenSize);

    boolean isOrientationSupported(int orientation);

    boolean setScale(double scale);

    void setState(IMinicapClientListener target, long screenSize);

    boolean hasState(IMinicapClientListener target);
}
