/*
 * An event at fixed screen coordinates, the form that every other coordinate-dependent event
 * resolves to. It is the only shown event type that has a position, so it alone can feed
 * IosGestureBuilder's down, move and click steps.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.events;

import com.torlelin.image.agent.ElementLocator;
import com.torlelin.image.agent.commands.multitouch.gesture.PointConverter;
import com.torlelin.image.agent.commands.multitouch.gesture.TouchAction;
import com.torlelin.image.agent.commands.multitouch.gesture.events.visitor.EventVisitor;

import java.awt.Point;

public class PointEvent extends UiEvent {
    /**
     * Package-private so that OffsetZoneEvent can read the resolved coordinates directly.
     */
    final int x, y;

    public PointEvent(int x, int y, int finger, TouchAction action) {
        super(finger, action);
        // Every resolved, offset or transformed point builds a new PointEvent, so this check
        // guards all of them.
        if (x < 0 || y < 0) {
            throw new IllegalArgumentException("Coordinates must be non-negative - x=" + x + ", y=" + y + ".", null);
        }
        this.x = x;
        this.y = y;
    }

    @Override
    public PointEvent resolve(ElementLocator locator) {
        return this;
    }

    @Override
    public Point getPosition() {
        return new Point(x, y);
    }

    @Override
    public UiEvent transform(PointConverter converter) {
        Point point = converter.convert(new Point(x, y));
        return new PointEvent(point.x, point.y, finger, getAction());
    }

    @Override
    public <T> T accept(EventVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return super.toString() + " Coordinates: " + x + ", " + y;
    }
}
