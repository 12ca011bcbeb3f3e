package com.torlelin.image.agent.wp;

import com.torlelin.image.agent.AbstractInputEventHandler;
import com.torlelin.image.agent.HardwareKey;

import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

/**
 * Forwards every input event to the base handler and reports it as not handled by returning false.
 */
public class WPKeyEventHandler extends AbstractInputEventHandler {
	private static final Logger _log = Logger.getLogger(WPKeyEventHandler.class);

	
	/**
	 * The device argument is not kept.
	 */
	public WPKeyEventHandler(WPDevice device) {
	}
	
	@Override
	public boolean pointerDown(int x, int y, boolean selectionOnly) {
		super.pointerDown(x, y, selectionOnly);
		return false;
	}

	@Override
	public boolean pointerUp(int screenX, int screenY, boolean checkSelection) {
		super.pointerUp(screenX, screenY, checkSelection);
		return false;
	}

	@Override
	public boolean pointerMove(int screenX, int screenY, boolean checkForSelection) {
		super.pointerMove(screenX, screenY, checkForSelection);
		return false;
	}
	
	@Override
	public boolean hardwareKeyDown(HardwareKey key) {
		super.hardwareKeyDown(key);
		return false;
	}
	
	@Override
	public boolean hardwareKeyUp(HardwareKey key) {
		super.hardwareKeyUp(key);
		return false;
	}

	@Override
	public String preKeyTyped(KeyEvent e) {
		super.preKeyTyped(e);
		_log.warn("Method preKeyTyped() is not implemented in this class");
		// Null means no text substitution is offered for the typed key.
		return null;
	}
	
	@Override
	public boolean keyPressed(KeyEvent e) {
		super.keyPressed(e);
		return false;
	}
}
