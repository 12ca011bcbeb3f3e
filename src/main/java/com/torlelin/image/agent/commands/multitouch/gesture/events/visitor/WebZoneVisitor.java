/*
 * Returns true only for zone events, offset ones included, whose zone equals "web" ignoring case.
 * It returns false for point events and for every other event.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.events.visitor;

import com.torlelin.image.agent.commands.multitouch.gesture.events.PointEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.events.UiEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.events.ZoneEvent;

public class WebZoneVisitor implements EventVisitor<Boolean> {

    @Override
    public Boolean visit(UiEvent event) {
        return false;
    }

    @Override
    public Boolean visit(PointEvent point) {
        return false;
    }

    @Override
    public Boolean visit(ZoneEvent zoneEvent) {
        String zone = zoneEvent.getZone();
        return null != zone && zone.toLowerCase().equals("web");
    }

}
