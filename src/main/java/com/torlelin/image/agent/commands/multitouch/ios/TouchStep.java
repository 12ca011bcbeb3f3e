package com.torlelin.image.agent.commands.multitouch.ios;

/**
 * One step of a finger's touch path: its type, point and start time in seconds.
 */
public class TouchStep {

    public enum TouchType {
        TOUCH_DOWN,
        TOUCH_MOVE,
        TOUCH_UP
    }

    private final TouchType touchType;
    private final int x;
    private final int y;
    private final double time;

    private TouchStep(TouchType touchType, int x, int y, double time) {
        this.touchType = touchType;
        this.x = x;
        this.y = y;
        this.time = time;
    }

    public static TouchStep createTouchDown(int x, int y, double timeInSec) {
        return new TouchStep(TouchType.TOUCH_DOWN, x, y, timeInSec);
    }

    public static TouchStep createTouchMove(int x, int y, double timeInSec) {
        return new TouchStep(TouchType.TOUCH_MOVE, x, y, timeInSec);
    }

    public static TouchStep createTouchUp(int x, int y, double timeInSec) {
        return new TouchStep(TouchType.TOUCH_UP, x, y, timeInSec);
    }

    public TouchType getTouchType() {
        return touchType;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public String toString() {
        return touchType + "(" + x + "," + y + ")@" + time + "s";
    }
}
