/*
 * Drives one BlackBerry, identified by its PIN, through an ExperitestRemoteCommImpl channel.
 * Touch, swipe, navigation, key and command calls are forwarded to the channel, and UI dumps and
 * screenshots are read back from it. The constructor starts a ScreenCaptureThread that keeps
 * calling getImageBytes on this object, and getImage, captureScreen and getPreferredSize read the
 * frames that thread stores. Input failures go through handleIoError, which counts them and closes
 * the DeviceConnection after a run of failures.
 */
package com.torlelin.image.agent.blackberry;

import com.codewithcontent.experitest.mobileRemote.common.ExperitestRemoteComm;
import com.codewithcontent.experitest.mobileRemote.windows.bbusb.ExperitestRemoteCommImpl;
import com.codewithcontent.experitest.mobileRemote.windows.bbusb.TouchEventImpl;
import com.torlelin.device.screen.Screen;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.image.agent.AbstractInputEventHandler;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.utils.ThreadUtils;

import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import lombok.Lombok;

public class BlackBerryRemoteDevice extends AbstractInputEventHandler
		implements ImageSource {
	long pin;
	String password;
	ExperitestRemoteCommImpl remoteComm;
	private ScreenCaptureThread captureThread;

	private DeviceConnection device;
	/**
	 * Counts consecutive I/O failures; close() resets it, as do successful touch, navigation and
	 * key sends.
	 */
	private int errorCount = 0;

	public BlackBerryRemoteDevice(DeviceConnection device, long pin,
			String password) throws IOException {
		this.pin = pin;
		this.device = device;
		this.password = password;
		remoteComm = new ExperitestRemoteCommImpl(pin, password == null ? "" : password);
		// The capture thread starts at once and begins calling getImageBytes before the
		// constructor returns.
		captureThread = new ScreenCaptureThread(device, this);
		captureThread.start();
	}

	/**
	 * This only raises the stop flag, so the capture loop ends after its current cycle; the
	 * channel shutdown is handed to a new RemoteCloser via start().
	 */
	public void close() {
		if (captureThread != null) {
			captureThread.setStopped(true);
		}
		if (remoteComm != null) {
			new RemoteCloser(this).start();
			errorCount = 0;
		}
	}

	/**
	 * Each touch is wrapped in a one-element array and sent after a fixed 100 ms pause. The lock
	 * on this object is held during that pause, so other synchronized calls wait too.
	 */
	public synchronized void sendTouch(String kind, int x, int y) {
		ExperitestRemoteComm.TouchEvent event = new TouchEventImpl(kind, x, y);

		ExperitestRemoteComm.TouchEvent[] events = new ExperitestRemoteComm.TouchEvent[1];
		events[0] = event;
		try {
			ThreadUtils.sleep(100L);
			remoteComm.sendTouchEvent(events);
			errorCount = 0;
		} catch (IOException e) {
			handleIoError(e);
		}
	}

	/**
	 * Despite its name, this returns the device's UI dump decoded as UTF-8, and any failure is
	 * rethrown unchanged through sneakyThrow.
	 */
	@Override
	public synchronized String getFormatName() throws IOException {
		try {
			return new String(remoteComm.getUIDump(), "utf-8");
		} catch (Throwable e1) {
			throw Lombok.sneakyThrow(e1);
		}
	}

	public synchronized String getLocator(String locator) {
		try {
			byte[] uiDump = remoteComm.getLocator(locator);
			return new String(uiDump, "utf-8");
		} catch (Throwable e1) {
			throw Lombok.sneakyThrow(e1);
		}
	}

	// Closes the device after more than ten consecutive I/O failures
	private void handleIoError(IOException e) {
		e.printStackTrace();
		// The count is compared before it is incremented. Starting from 0, device.close() is first
		// called on the twelfth failure in a row, and again on each later failure until a success
		// resets the count.
		if (errorCount++ > 10) {
			device.close();
		}
	}

	public synchronized void sendNavigation(int x, int y, int amount) {
		try {
			remoteComm.sendNavigationEvent("movement", x, y, amount);
			errorCount = 0;
		} catch (IOException e) {
			handleIoError(e);
		}
	}
	
	/**
	 * Unlike sendTouch and sendNavigation, a successful swipe or click does not reset errorCount.
	 */
	public synchronized void sendSwipe(int x, int y, int x2, int y2) {
		try {
			remoteComm.sendSwipeEvent("swipe", x, y, x2, y2);
		} catch (IOException e) {
			handleIoError(e);
		}
	}
	
	public synchronized void sendClick() {
		try {
			// If the click send throws, the unclick is not sent.
			remoteComm.sendNavigationEvent("click", 0, 0, 0);
			remoteComm.sendNavigationEvent("unclick", 0, 0, 0);
		} catch (IOException e) {
			handleIoError(e);
		}
	}

	/**
	 * Returns the device's reply, or null after an IOException.
	 */
	public String sendCommand(String command) {
		try {
			return remoteComm.sendCommand(command, null);
		} catch (IOException e) {
			handleIoError(e);
		}
		return null;
	}

	public void pressButton(String type, int buttonCode) {
		sendKey(type, buttonCode, 0);
	}
	
	public void sendKey(String type, int buttonCode, int modifiers ) {
		try {
			remoteComm.sendKeyEvent(buttonCode, modifiers, type);
			System.out.println("Send " + buttonCode);
			errorCount = 0;
		} catch (IOException e) {
			handleIoError(e);
		}
	}	

	public void init() throws IOException {
		captureThread.start();
		// Succeeds only while the capture loop is alive and has not been told to stop; otherwise
		// it throws IOException.
		if (!captureThread.isStopped() && captureThread.isAlive()) {
			return;
		}
		throw new IOException();
	}

	public Dimension getPreferredSize() {
		// Blocks for up to five seconds until the first frame has given the screen a size.
		return captureThread.getPreferredSize();
	}

	public ScreenFrame getImage(boolean waitForNew) {
		return captureThread.waitForImage(waitForNew);
	}

	public void toggleOrientation() {
		captureThread.toggleLandscape();
	}

	// Bit 0x1: alt, 0x2: shift, 0x20: left shift, 0x40: other shift
	public int getModifierFlags(InputEvent event) {
		int location = 0;
		if (event instanceof KeyEvent) {
			KeyEvent ke = (KeyEvent) event;
			location = ke.getKeyLocation();
		}

		// For non-key events the location stays 0, so shift is reported with 0x40. For example,
		// left shift with alt gives 1 | 2 | 0x20 = 0x23.
		int mod = 0;
		if ((event.getModifiers() & KeyEvent.ALT_DOWN_MASK) != 0 || (event.getModifiers() & KeyEvent.ALT_MASK) != 0) {
			mod = 1;
		}
		if ((event.getModifiers() & KeyEvent.SHIFT_MASK) != 0) {
			mod |= 2;
			if (location == KeyEvent.KEY_LOCATION_LEFT) {
				mod |= 0x20;
			} else {
				mod |= 0x40;
			}
		}
		return mod;
	}

	public boolean isArrowKey(int code) {
		switch (code) {
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_UP:
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_DOWN:
			return true;
		}
		return false;
	}

	/**
	 * Each arrow key becomes a unit step (left is x = -1, down is y = 1), with modifier passed as
	 * the amount; any other code sends nothing.
	 */
	public void pressArrowKey(int code, int modifier) {
		switch (code) {
		case KeyEvent.VK_LEFT:
			sendNavigation(-1, 0, modifier);
			break;
		case KeyEvent.VK_UP:
			sendNavigation(0, -1, modifier);
			break;
		case KeyEvent.VK_RIGHT:
			sendNavigation(1, 0, modifier);
			break;
		case KeyEvent.VK_DOWN:
			sendNavigation(0, 1, modifier);
			break;
		}
	}

	public boolean isAlive() {
		return this.captureThread != null && !this.captureThread.isStopped()
				&& this.captureThread.isAlive();
	}

	/**
	 * The digits 1 to 9 map in order to the key codes W, E, R, S, D, F, Z, X, C; any other
	 * character, including 0, returns oldChar unchanged.
	 */
	public int mapDigitToKey(int oldChar, char key) {
		if (Character.isDigit(key)) {
			if (key == '1') {
				oldChar = KeyEvent.VK_W;
			} else if (key == '2') {
				oldChar = KeyEvent.VK_E;
			} else if (key == '3') {
				oldChar = KeyEvent.VK_R;
			} else if (key == '4') {
				oldChar = KeyEvent.VK_S;
			} else if (key == '5') {
				oldChar = KeyEvent.VK_D;
			} else if (key == '6') {
				oldChar = KeyEvent.VK_F;
			} else if (key == '7') {
				oldChar = KeyEvent.VK_Z;
			} else if (key == '8') {
				oldChar = KeyEvent.VK_X;
			} else if (key == '9') {
				oldChar = KeyEvent.VK_C;
			}
		}
		return oldChar;
	}

	/**
	 * Returns false only for runtime failures, because sendTouch already absorbs IOException; the
	 * millis flag is not used.
	 */
	@Override
	public boolean touchDown(int x, int y, boolean millis) {
		try {
			sendTouch("fingerDown", x, y);
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	@Override
	public boolean touchUp(int x, int y, boolean millis) {
		try {
			sendTouch("fingerUp", x, y);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean touchMove(int x, int y, boolean millis) {
		return false;
	}

	/**
	 * Requests a PNG. The capture thread calls this in a loop, and because it is synchronized, no
	 * other synchronized channel call runs at the same time.
	 */
	@Override
	public synchronized byte[] getImageBytes() {
		StringBuffer formatName = new StringBuffer("image/png");

		byte[] screenshot = remoteComm.getScreenshot(formatName);
		return screenshot;
	}

	@Override
	public boolean buttonDown(HardwareKey hk) {
		return sendButton("keydown", hk.getDefaultValue());
	}

	@Override
	public boolean buttonUp(HardwareKey hk) {
		return sendButton("keyup", hk.getDefaultValue());
	}
	
    /**
     * Button names are matched case-insensitively. The menu key uses KeyCodes.KEY_MENU. Unknown
     * names throw, which sendButton turns into false.
     */
    private int getKeyCodeFor(String button) { 
        if (button.equalsIgnoreCase("menu")) {
            return KeyCodes.KEY_MENU;
        }
        if (button.equalsIgnoreCase("back")) {
            return KeyEvent.VK_BACK_SPACE;
        }
        if (button.equalsIgnoreCase("on")) {
        	return KeyEvent.VK_CONTROL;
        }
        if (button.equalsIgnoreCase("off")) {
        	return KeyEvent.VK_ALT;
        }        
        if(button.equalsIgnoreCase("up")) {
        	return KeyEvent.VK_UP;
        }
        if(button.equalsIgnoreCase("down")) {
        	return KeyEvent.VK_DOWN;
        }
        if(button.equalsIgnoreCase("right")) {
        	return KeyEvent.VK_RIGHT;
        }
        if(button.equalsIgnoreCase("left")) {
        	return KeyEvent.VK_LEFT;
        }                
        throw new IllegalArgumentException("No KeyCode found for button: " + button);
    }

	/**
	 * An unknown button name makes getKeyCodeFor throw, which gives false; I/O failures are
	 * absorbed inside sendKey, so those still return true.
	 */
	private boolean sendButton(String type, String hk) {
		try {
			int keyCodeFor = getKeyCodeFor(hk);
			pressButton(type, keyCodeFor);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String typeKey(KeyEvent ke) {
		return Character.toString(ke.getKeyChar());
	}

	@Override
	public boolean sendKey(KeyEvent ke) {
		return false;
	}

	@Override
	public Screen captureScreen(boolean waitForNew) {
		return getImage(waitForNew);
	}

}
