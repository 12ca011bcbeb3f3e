package com.torlelin.image.agent.iphone;

import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.commands.multitouch.gesture.events.UiEvent;

import java.awt.event.KeyEvent;
import java.util.List;

/**
 * Base of the injectors that drive a device through its instrumentation socket. The socket agent's
 * input events are handed on to the injector's own entry points, which subclasses override,
 * calling super first.
 */
public abstract class BaseInjector extends IPhoneSocketAgent {

	public abstract ScreenFrame captureScreenData(boolean updatedImageRequired);

	public abstract void closeCurrentApp();

	public abstract int getInstrumentationVersion();

	public void typeKey(int key) {
		touch();
	}

	public void touchDrag(int x, int y) {
		touch();
	}

	public void clickAt(int x, int y) {
		touch();
	}

	public boolean handleHardwareKeyDown(HardwareKey key) {
		return super.buttonDown(key);
	}

	public boolean handleHardwareKeyUp(HardwareKey key) {
		return super.buttonUp(key);
	}

	public boolean onKeyEvent(KeyEvent e) {
		return super.sendKey(e);
	}

	public void performGesture(List<UiEvent> uiEvents) {
		super.sendMultiTouch(uiEvents);
	}

	public void closeSocket(String msg, boolean reboot) {
		disconnectDevice(msg, reboot);
	}

	@Override
	public void sendKeyCode(int code) {
		typeKey(code);
	}

	@Override
	public void tap(int x, int y) {
		clickAt(x, y);
	}

	@Override
	public boolean buttonDown(HardwareKey key) {
		return handleHardwareKeyDown(key);
	}

	@Override
	public boolean buttonUp(HardwareKey key) {
		return handleHardwareKeyUp(key);
	}

	@Override
	public boolean sendKey(KeyEvent e) {
		return onKeyEvent(e);
	}

	@Override
	public void sendMultiTouch(List<UiEvent> uiEvents) {
		performGesture(uiEvents);
	}

	@Override
	public ScreenFrame getFrame(boolean lowRes) {
		return captureScreenData(false);
	}

	@Override
	public void closeApplication() {
		closeCurrentApp();
	}

	@Override
	public int getMaxEvents() {
		return getInstrumentationVersion();
	}
}
