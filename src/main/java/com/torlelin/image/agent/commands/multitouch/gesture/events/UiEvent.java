/*
 * Base type for gesture events: a finger number and a touch action, plus defaults that subclasses
 * override. By default an event needs resolving and has no position, because getPosition throws
 * InternalException. It is also unchanged by transform and is dispatched to the visitor's UiEvent
 * overload.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.events;

import com.torlelin.image.agent.ElementLocator;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.multitouch.gesture.PointConverter;
import com.torlelin.image.agent.commands.multitouch.gesture.TouchAction;
import com.torlelin.image.agent.commands.multitouch.gesture.events.visitor.EventVisitor;

import java.awt.Point;

public abstract class UiEvent {
    protected final int finger;
    protected final TouchAction action;

    public UiEvent(int finger, TouchAction action) {
        this.finger = finger;
        this.action = action;
    }

    /**
     * Each subclass decides how it becomes screen coordinates; coordinate independent events throw
     * here instead.
     */
    public abstract PointEvent resolve(ElementLocator locator);

    public TouchAction getAction() {
        return action;
    }

    public int getFinger() {
        return finger;
    }

    public boolean isCoordinateIndependent() {
        return false;
    }

    public Point getPosition() {
        throw new InternalException(null, "No position available for this ui event (" + this.getClass().getName() + ")", InternalException.INTERNAL_ERROR);
    }

    /**
     * Only PointEvent overrides this, so non-point events pass through a coordinate conversion
     * unchanged.
     */
    public UiEvent transform(PointConverter converter) {
        return this;
    }

    public <T> T accept(EventVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return action + " event with finger " + finger;
    }
}
