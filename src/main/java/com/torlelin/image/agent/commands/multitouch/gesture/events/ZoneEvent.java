/*
 * An event that names an element inside a zone by name and index. An ElementLocator turns it into
 * coordinates at resolve time.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.events;

import com.torlelin.image.agent.ElementLocator;
import com.torlelin.image.agent.commands.multitouch.gesture.TouchAction;
import com.torlelin.image.agent.commands.multitouch.gesture.events.visitor.EventVisitor;

import java.awt.Point;

public class ZoneEvent extends UiEvent {
    private final String zone, element;
    private final int elementIndex;

    public ZoneEvent(String zone, String element, int elementIndex, int finger, TouchAction action) {
        super(finger, action);
        // Lower-cased on entry, so getZone, toString and WebZoneVisitor all see lower case; a null
        // zone throws NullPointerException here.
        this.zone = zone.toLowerCase();
        this.element = element;
        this.elementIndex = elementIndex;
    }

    @Override
    public PointEvent resolve(ElementLocator locator) {
        Point position = locator.getPosition(getZone(), getElement(), getElementIndex());
        return new PointEvent(position.x, position.y, finger, action);
    }

    public String getZone() {
        return zone;
    }

    public String getElement() {
        return element;
    }

    public int getElementIndex() {
        return elementIndex;
    }

    @Override
    public <T> T accept(EventVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return super.toString() + " Zone " + zone + ", element: " + element + ", index: " + elementIndex;
    }
}
