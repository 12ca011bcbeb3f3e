/*
 * Converts gesture events into one TouchPath per finger and serialises them as a named gesture.
 * Each added event goes to its finger's path by finger number, and to the matching path step by
 * action. toJson closes any unfinished non-empty path with a touch up, then hands all paths to
 * ForJson. getMaxOffsetForEventInMs reports the longest path duration, rounded up to whole
 * seconds.
 */
package com.torlelin.image.agent.commands.multitouch.ios;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.multitouch.gesture.events.UiEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.events.WaitEvent;
import com.torlelin.logging.Log4jConfig;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class IosGestureBuilder {
    protected final Logger _log = Log4jConfig.getLogger(IosGestureBuilder.class);
    public static final int WAIT_TIME_FOR_CLICK = 100;

    private String name;
    /**
     * Keyed by finger number; HashMap does not define the order in which toJson emits the paths.
     */
    private final Map<Integer, TouchPath> paths = new HashMap<>();

    private IosGestureBuilder() {
    }

    public static IosGestureBuilder builder() {
        return new IosGestureBuilder();
    }

    /**
     * Creates the path on first use, so repeated calls for the same finger keep appending to one
     * path.
     */
    public TouchPath withFinger(int finger) {
        TouchPath path = paths.get(finger);
        if (path == null) {
            path = TouchPath.create();
            paths.put(finger, path);
        }
        return path;
    }

    public IosGestureBuilder addEvent(UiEvent event) {
        _log.debug("iOS - add: " + event);
        TouchPath path = withFinger(event.getFinger());

        // Only PointEvent supplies getPosition, so down, move and click events must already be
        // resolved points; a zone event here throws InternalException.
        switch (event.getAction()) {
            case TOUCH_DOWN:
                final Point point = event.getPosition();
                path.addTouchDown(point.x, point.y);
                break;
            case TOUCH_MOVE:
                final Point position = event.getPosition();
                path.addTouchMove(position.x, position.y);
                break;
            case TOUCH_UP:
                path.addTouchUp();
                break;
            // Becomes a touch down and a touch up at the same point and time, since neither step
            // advances the path clock.
            case CLICK:
                final Point eventPosition = event.getPosition();
                path.addTouchDown(eventPosition.x, eventPosition.y);
                path.addTouchUp();
                break;
            case WAIT:
                // Expects the event to be a WaitEvent, the type whose constructor sets the WAIT
                // action.
                path.addWait(((WaitEvent) event).getWaitTime());
                break;
            default:
                throw new InternalException(null, "Unknown error while constructing gesture.", InternalException.UNKNOWN);
        }
        return this;
    }

    public int getMaxOffsetForEventInMs() {
        // Example: paths ending at 1.2 s and 0.16 s round up to 2 and 1, so the result is 2000.
        // With no paths, an InternalException is thrown.
        return paths.values()
                .stream()
                .map(TouchPath::getLastStepTimeInSec)
                .map(Math::ceil)
                .map(Double::intValue)
                .max(Integer::compare)
                .orElseThrow(() -> new InternalException(null, "No gesture events present.", InternalException.UNKNOWN)) * 1000;
    }

    public String toJson() {
        // The touch up is added in place, so a second call finds every path terminated and adds
        // nothing. Empty paths, created by withFinger alone, stay empty.
        paths.values().stream()
                .filter(path1 -> !path1.isPathTerminated())
                .filter(path1 -> path1.getPathSize() > 0)
                .forEach(path -> {
                    _log.debug("Added a missing touch up to path.");
                    path.addTouchUp();
                });
        return new ForJson(name, new ArrayList<>(paths.values())).toJson();
    }

    public IosGestureBuilder setName(String name) {
        this.name = name;
        return this;
    }

}
