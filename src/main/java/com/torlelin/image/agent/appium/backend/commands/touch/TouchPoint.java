package com.torlelin.image.agent.appium.backend.commands.touch;

/**
 * Immutable integer point.
 */
class TouchPoint {
    public final int x;
    public final int y;

    TouchPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
