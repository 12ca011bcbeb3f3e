/*
 * Input handler for a WP device that adds nothing to the behaviour of AbstractInputEventHandler.
 * Each touch, button and key method calls the superclass and then returns false. typeKey logs a
 * warning and returns null. The constructor ignores its device argument and keeps no state.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.image.agent.AbstractInputEventHandler;
import com.torlelin.image.agent.HardwareKey;

import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

public class WPKeyEventHandler extends AbstractInputEventHandler {
	private static final Logger _log = Logger.getLogger(WPKeyEventHandler.class);

	
	public WPKeyEventHandler(WPDevice device) {
	}
	
	@Override
	public boolean touchDown(int x, int y, boolean selectionOnly) {
		super.touchDown(x, y, selectionOnly);
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, boolean checkSelection) {
		super.touchUp(screenX, screenY, checkSelection);
		return false;
	}

	@Override
	public boolean touchMove(int screenX, int screenY, boolean checkForSelection) {
		super.touchMove(screenX, screenY, checkForSelection);
		return false;
	}
	
	@Override
	public boolean buttonDown(HardwareKey key) {
		super.buttonDown(key);
		return false;
	}
	
	@Override
	public boolean buttonUp(HardwareKey key) {
		super.buttonUp(key);
		return false;
	}

	/**
	 * Callers get null here, not a typed string.
	 */
	@Override
	public String typeKey(KeyEvent e) {
		super.typeKey(e);
		_log.warn("Method typeKey() is not implemented in this class");
		return null;
	}
	
	@Override
	public boolean sendKey(KeyEvent e) {
		super.sendKey(e);
		return false;
	}
}
