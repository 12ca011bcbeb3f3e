/*
 * Builds the timed step list for one finger, using a running clock in seconds that stamps every
 * step. Touch down and touch up take the current time, a move advances the clock by 150 ms, and a
 * wait advances it by the wait time. A move straight after touch down first gets a one pixel move
 * 10 ms later. Once a touch up is the last step, every further add throws IllegalStateException.
 */
package com.torlelin.image.agent.commands.multitouch.ios;

import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.Log4jConfig;

import java.awt.Point;
import java.util.ArrayDeque;

import org.apache.log4j.Logger;

public class TouchPath {
    private Logger log = Log4jConfig.getLogger(TouchPath.class);
    public static final String ERROR_NO_EVENT_ALLOWED_AFTER_TOUCH_UP = "Failed to build touch path - can't add touch events after touch up";
    public static final int MINIMAL_TIME_BETWEEN_TOUCH_EVENTS = 10;
    public static final int DURATION_FOR_MOVE = 150;

    /**
     * Time of the most recent step; it is never reset and only grows.
     */
    private transient double lastStepTimeInSec = 0;
    /**
     * Once set by a wait after touch down it stays set, so later moves skip the 10 ms nudge.
     */
    private transient boolean waitWasAddedAfterTouchDown = false;

    ArrayDeque<TouchStep> steps = new ArrayDeque<>();

    private TouchPath() {
    }

    public static TouchPath create() {
        return new TouchPath();
    }

    public double getLastStepTimeInSec() {
        return lastStepTimeInSec;
    }

    public int getPathSize() {
        return steps.size();
    }

    public TouchPath addTouchDown(int x, int y) {
        verifyPathNotTerminated();
        steps.add(TouchStep.createTouchDown(x, y, lastStepTimeInSec));
        return this;
    }

    public TouchPath addTouchMove(int x, int y) {
        verifyPathNotTerminated();
        // Example: a down at (10, 20) at 0 s, then a move to (50, 60), gives a move to (11, 21) at
        // 0.01 s and the move to (50, 60) at 0.16 s.
        if (!waitWasAddedAfterTouchDown && isLastStepTouchDown()) {
            log.trace("Adding a tiny move between touch down and move, with duration of " + MINIMAL_TIME_BETWEEN_TOUCH_EVENTS + "ms.");
            incrementLastStepTime(MINIMAL_TIME_BETWEEN_TOUCH_EVENTS);
            addMoveToPointNearLastTouchPoint();
        }
        incrementLastStepTime(DURATION_FOR_MOVE);
        steps.add(TouchStep.createTouchMove(x, y, lastStepTimeInSec));
        return this;
    }

    public TouchPath addTouchUp(int x, int y) {
        verifyPathNotTerminated();
        steps.add(TouchStep.createTouchUp(x, y, lastStepTimeInSec));
        return this;
    }

    /**
     * Reuses the last step's coordinates. On an empty path, the NoSuchElementException from
     * getLast is wrapped in InternalException.
     */
    public TouchPath addTouchUp() {
        Point lastTouchPoint = getLastTouchPoint();
        addTouchUp(lastTouchPoint.x, lastTouchPoint.y);
        return this;
    }

    public TouchPath addWait(int waitTime) {
        if (waitTime < 0)
            throw new IllegalArgumentException("Wait time must be non-negative. Time was " + waitTime);

        verifyPathNotTerminated();

        // Example: a down at 0 s followed by a 50 ms wait gives the near move at 0.05 s and leaves
        // the clock at 1.05 s. A wait anywhere else only advances the clock and adds no step.
        incrementLastStepTime(waitTime);
        // A wait right after touch down becomes a one pixel move, followed by one more second.
        if (!steps.isEmpty() && isLastStepTouchDown()) {
            log.trace("Wait added after touch down - duration " + waitTime + "ms.");
            addMoveToPointNearLastTouchPoint();
            lastStepTimeInSec += 1;

            // Stops addTouchMove from inserting a second small move.
            waitWasAddedAfterTouchDown = true;
        }
        return this;
    }

    private void incrementLastStepTime(int ms) {
        // Converts milliseconds to seconds as a double; for example, 150 ms adds 0.15.
        lastStepTimeInSec += (double) ms / 1000;
    }

    private void addMoveToPointNearLastTouchPoint() {
        Point pointNearLastTouchPoint = getPointNearLastTouchPoint();
        steps.add(TouchStep.createTouchMove(pointNearLastTouchPoint.x, pointNearLastTouchPoint.y, lastStepTimeInSec));
    }

    private boolean isLastStepTouchDown() {
        return !steps.isEmpty() && steps.getLast().getTouchType().equals(TouchStep.TouchType.TOUCH_DOWN);
    }

    public boolean isPathTerminated() {
        // An empty path counts as not terminated, so it still accepts steps.
        return !steps.isEmpty() && steps.getLast().getTouchType().equals(TouchStep.TouchType.TOUCH_UP);
    }

    private void verifyPathNotTerminated() {
        if (isPathTerminated()) {
            throw new IllegalStateException(ERROR_NO_EVENT_ALLOWED_AFTER_TOUCH_UP);
        }
    }

    private Point getLastTouchPoint() {
        int x = 0, y = 0;
        try {
            x = steps.getLast().getX();
            y = steps.getLast().getY();
        } catch (Exception e) {
            throw new InternalException(e, "No touch down prior to touch up", "No last point");
        }
        return new Point(x, y);
    }

    private Point getPointNearLastTouchPoint() {
        Point lastTouchPoint = getLastTouchPoint();
        return new Point(lastTouchPoint.x + 1, lastTouchPoint.y + 1);
    }

    @Override
    public String toString() {
        return "Touch path with paths: " + steps;
    }

}
