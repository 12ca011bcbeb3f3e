/*
 * Visitor over gesture events, with one overload per shown event type. The overload that runs is
 * chosen at compile time from the static type in each accept, so a subclass without its own
 * overload falls back to its nearest supertype.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.events.visitor;

import com.torlelin.image.agent.commands.multitouch.gesture.events.PointEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.events.UiEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.events.ZoneEvent;

public interface EventVisitor<T> {
    T visit(UiEvent event);
	
	T visit(PointEvent point);
	
	T visit(ZoneEvent zone);
}
