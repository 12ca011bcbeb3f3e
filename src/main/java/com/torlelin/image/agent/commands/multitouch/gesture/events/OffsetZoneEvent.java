/*
 * A zone event shifted by a fixed pixel offset once the element's position has been found.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.events;

import com.torlelin.image.agent.ElementLocator;
import com.torlelin.image.agent.commands.multitouch.gesture.TouchAction;
import com.torlelin.image.agent.commands.multitouch.gesture.events.visitor.EventVisitor;

public class OffsetZoneEvent extends ZoneEvent {
    private final int offsetX, offsetY;

    public OffsetZoneEvent(String zone, String element, int elementIndex, int offsetX, int offsetY, int finger, TouchAction action) {
        super(zone, element, elementIndex, finger, action);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public PointEvent resolve(ElementLocator locator) {
        PointEvent point = super.resolve(locator);
        return new PointEvent(point.x + offsetX, point.y + offsetY, finger, action);
    }

    @Override
    public <T> T accept(EventVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return super.toString() + " With offset " + offsetX + ", " + offsetY;
    }
}
