/*
 * An event with a finger and an action but no position, such as a touch up or a wait. It reports
 * itself as coordinate independent so that GestureSequence.resolveEvents passes it through
 * unchanged, because its resolve always throws InternalException. Its accept reaches the visitor's
 * UiEvent overload.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.events;

import com.torlelin.image.agent.ElementLocator;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.multitouch.gesture.TouchAction;
import com.torlelin.image.agent.commands.multitouch.gesture.events.visitor.EventVisitor;

public class CoordinateIndependentEvent extends UiEvent {
    public CoordinateIndependentEvent(int finger, TouchAction action) {
        super(finger, action);
    }

    @Override
    public PointEvent resolve(ElementLocator locator) {
        throw new InternalException(null, "Error - trying to convert coordinate independent event", InternalException.INTERNAL_ERROR);
    }

    @Override
    public boolean isCoordinateIndependent() {
        return true;
    }

    @Override
    public <T> T accept(EventVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return super.toString() + " Independent of coordinate";
    }
}
