/*
 * Records when input last happened for a key-event handler. Every touch, button and key method
 * calls touch() to stamp the current time, then reports the event as unhandled: false, or null for
 * typeKey. captureScreen returns null and leaves the timestamp unchanged.
 */
package com.torlelin.image.agent;

import com.torlelin.device.screen.Screen;

import java.awt.event.KeyEvent;
import java.util.Date;

public abstract class AbstractInputEventHandler implements KeyEventHandler {

    /**
     * Stays null until the first input method runs or setLastEventTime is called.
     */
    private Date lastEventTime = null;

    @Override
    public boolean touchDown(int x, int y, boolean touch) {
        touch();
        return false;
    }

    @Override
    public boolean touchUp(int x, int y, boolean touch) {
        touch();
        return false;
    }

    @Override
    public boolean touchMove(int x, int y, boolean touch) {
        touch();
        return false;
    }

    @Override
    public boolean buttonDown(HardwareKey touchEvent) {
        touch();
        return false;
    }

    @Override
    public boolean buttonUp(HardwareKey touchEvent) {
        touch();
        return false;
    }

    @Override
    public String typeKey(KeyEvent keyEvent) {
        touch();
        return null;
    }

    @Override
    public boolean sendKey(KeyEvent keyEvent) {
        touch();
        return false;
    }

    @Override
    public Screen captureScreen(boolean withCursor) {
        return null;
    }

    public Date getLastEventTime() {
        return lastEventTime;
    }

    public void setLastEventTime(Date lastEventTime) {
        this.lastEventTime = lastEventTime;
    }

    protected void touch() {
        // Each call replaces the previous timestamp with a new Date, so only the most recent event
        // is kept.
        setLastEventTime(new Date());
    }
}
