/*
 * A pause for one finger, carried as a coordinate independent event whose action is always WAIT.
 * IosGestureBuilder relies on that action to cast the event back and read its wait time.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.events;

import com.torlelin.image.agent.commands.multitouch.gesture.TouchAction;
import com.torlelin.image.agent.commands.multitouch.gesture.events.visitor.EventVisitor;

public class WaitEvent extends CoordinateIndependentEvent {
    private final int waitTime;

    public WaitEvent(int finger, int waitTime) {
        super(finger, TouchAction.WAIT);
        // Not checked here; TouchPath.addWait rejects negative values.
        this.waitTime = waitTime;
    }

    public int getWaitTime() {
        return waitTime;
    }

    @Override
    public <T> T accept(EventVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return super.toString() + " - wait  for " + waitTime + "ms";
    }
}
