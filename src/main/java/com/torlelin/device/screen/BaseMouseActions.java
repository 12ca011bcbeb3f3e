package com.torlelin.device.screen;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.KeyEventHandler;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.event.MouseEvent;

/**
 * Turns press, release and drag calls into AWT mouse events.
 */
@Deprecated
public abstract class BaseMouseActions extends AbstractScreenStream implements KeyEventHandler {

	private static final Component EVENT_SOURCE = new Canvas();

	public BaseMouseActions(AbstractDevice agent) {
		super(agent);
	}

	@Override
	public boolean touchDown(int x, int y, boolean left) {
		// The left flag is ignored; every event is built as a single-click button-one event with a
		// placeholder source.
		handleMouseEvent(new MouseEvent(EVENT_SOURCE, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		return true;
	}

	@Override
	public boolean touchUp(int x, int y, boolean left) {
		handleMouseEvent(new MouseEvent(EVENT_SOURCE, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		return true;
	}

	@Override
	public boolean touchMove(int x, int y, boolean left) {
		handleMouseEvent(new MouseEvent(EVENT_SOURCE, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		return true;
	}

	public Screen getScreenFromDevice(boolean rotate) {
		return getDevice().getScreen(rotate);
	}

}
