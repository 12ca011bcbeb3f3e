/*
 * The two app states an AppEvent can report.
 */
package com.torlelin.device.events;

public enum AppState {
    BACKGROUND,
    FOREGROUND,
}
