package com.torlelin.image.agent.appium.backend.commands.touch;

/**
 * Immutable integer point.
 */
class Point2 {
    public final int x;
    public final int y;

    Point2(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
