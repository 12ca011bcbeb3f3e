/*
 * Collects a named, ordered list of touch events for one multi-touch gesture and prepares it for
 * playback. Events are appended singly or four at a time by addSwipe. resolveEvents turns each
 * coordinate-dependent event into a PointEvent through an ElementLocator. hasWebEvents runs each
 * event through a WebZoneVisitor to find any event aimed at the "web" zone. A static set also
 * tells whether a command name belongs to the multi-touch commands, ignoring case.
 */
package com.torlelin.image.agent.commands.multitouch.gesture;

import com.torlelin.image.agent.ElementLocator;
import com.torlelin.image.agent.commands.multitouch.gesture.events.CoordinateIndependentEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.events.PointEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.events.UiEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.events.WaitEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.events.visitor.WebZoneVisitor;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.ui.element.FiniteLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class GestureSequence {
    private static final Logger _log = Log4jConfig.getLogger(GestureSequence.class);
    /**
     * Lower bound used by addSwipe; shorter durations are raised to it.
     */
    public static final int MIN_SWIPE_TIME_MS = 50;

    private final String name;
    /**
     * Stored as passed in, not copied, so addEvent also changes the caller's list.
     */
    private final List<UiEvent> events;
    private final WebZoneVisitor webZoneChecker;

    public GestureSequence(String name, List<UiEvent> events, WebZoneVisitor webZoneChecker) {
        this.name = name;
        this.events = events;
        this.webZoneChecker = webZoneChecker;
    }

    public GestureSequence(String name) {
        this(name, new ArrayList<>(), new WebZoneVisitor());
    }

    public String getName() {
        return name;
    }

    public void addEvent(UiEvent event) {
        events.add(event);
    }

    // Coordinate independent events are kept as they are; all others are resolved to points.
    public List<UiEvent> resolveEvents(ElementLocator locator) {
        // The check is required because CoordinateIndependentEvent.resolve throws
        // InternalException. The result is a new list in the same order, and the stored events are
        // not replaced.
        return events.stream()
                     .map(event -> event.isCoordinateIndependent() ? event : event.resolve(locator))
                     .collect(Collectors.toList());
    }

    public boolean hasWebEvents() {
        // Stops at the first event whose visitor result is true, and an empty sequence gives
        // false. OffsetZoneEvent also counts, since its accept reaches the ZoneEvent overload.
        return events.stream()
                     .filter(event -> event.accept(webZoneChecker))
                     .findAny()
                     .isPresent();
    }

    /**
     * Example: a duration of 20 is raised to 50. Played through TouchPath, the down is at 0 s and
     * the wait becomes a one pixel move at 0.05 s with the clock then at 1.05 s. The move to the
     * end lands at 1.2 s, and the up at 1.2 s.
     */
    public void addSwipe(int duration, int finger, FiniteLine line) {
        if (duration < MIN_SWIPE_TIME_MS) {
            _log.debug("Increasing swipe time to minimal swipe time of " + MIN_SWIPE_TIME_MS + "ms.");
            duration = MIN_SWIPE_TIME_MS;
        }
        addEvent(new PointEvent(line.getStart().x, line.getStart().y, finger, TouchAction.TOUCH_DOWN));
        addEvent(new WaitEvent(finger, duration));
        addEvent(new PointEvent(line.getEnd().x, line.getEnd().y, finger, TouchAction.TOUCH_MOVE));
        addEvent(new CoordinateIndependentEvent(finger, TouchAction.TOUCH_UP));
    }

    /**
     * Stored in lower case so that isMultiTouchCommand matches any casing; a null command throws
     * NullPointerException from toLowerCase.
     */
    private final static Set<String> KNOWN_GESTURE_COMMANDS = Stream.of("startMultiGesture",
                                                                        "performMultiGesture",
                                                                        "multiTouchDown",
                                                                        "multiTouchDownCoordinate",
                                                                        "multiTouchMove",
                                                                        "multiTouchMoveCoordinate",
                                                                        "multiTouchUp",
                                                                        "multiClick",
                                                                        "multiClickOffset",
                                                                        "multiClickCoordinate",
                                                                        "multiSwipe",
                                                                        "multiWait")
                                                                    .map(String::toLowerCase)
                                                                    .collect(Collectors.toSet());

    public static boolean isMultiTouchCommand(String command) {
        return KNOWN_GESTURE_COMMANDS.contains(command.toLowerCase());
    }
}
