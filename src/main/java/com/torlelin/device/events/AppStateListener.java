/*
 * Callback contract that AppDetector invokes for each foreground or background event.
 */
package com.torlelin.device.events;

public interface AppStateListener {
    void applicationDidBecomeBackground(AppEvent aEvent);

    void applicationDidBecomeForeground(AppEvent aEvent);
}
