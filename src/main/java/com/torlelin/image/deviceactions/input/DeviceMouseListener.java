package com.torlelin.image.deviceactions.input;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.ActionEventBuilder;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.ref.WeakReference;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Turns Swing mouse events into device actions; wheel scrolling is emulated as a left-button drag.
 */
public class DeviceMouseListener extends MouseAdapter {
	MouseEvent lastWheelEvent = null, lastShiftPressEvent = null; // last wheel event, last shift-press event
	protected volatile boolean stopped = false;
	private Thread scrollThread = null; // scrolls ending thread
	private static Logger _log = Logger.getLogger(DeviceMouseListener.class.getName());
	private static final int SCROLL_PIXELS_PER_NOTCH = 42; // scrolling
	static final int SCROLL_IDLE_TIMEOUT_MS = 600;
	/**
	 * Held weakly so the listener does not keep a disconnected device alive.
	 */
	private WeakReference<AbstractDevice> deviceRef = null;

	public DeviceMouseListener(AbstractDevice deviceRef) {
		this.deviceRef = new WeakReference<AbstractDevice>(deviceRef);
		scrollThread = new ScrollEndThread(this,"end.scroll");
	}

	public void mouseMoved(MouseEvent e) {
	}

	int wheelOffset = 0;//tracks the current "summary" offset of the ongoing mouse scroll. 0 means no scroll is in progress

	/*scrolling on device is actually handled as dragging the screen up/down with left mouse.
	 * when scrolling starts, mouse left is pressed.
	 * we continue - in case the mouse is scrolled several notches consecutively, the mouse remains pressed and just drag at each notch
	 * when the scrolling stops, the mouse is released and wheelOffset is reset to 0.
	 */
	final synchronized void releaseScroll(MouseEvent currentEvent) {
		// Each direction gets two extra notches on release, e.g. offset -3 becomes -5, giving a
		// release at 5*42=210 pixels above the press point.
		if (wheelOffset == 0)
			return;
		// The offset is cleared before mouseReleased is called, since that method calls
		// releaseScroll again and would otherwise repeat it.
		wheelOffset = wheelOffset < 0 ? wheelOffset - 2 : wheelOffset + 2;
		int summaryOffset = wheelOffset * SCROLL_PIXELS_PER_NOTCH; //move the offset towards the absolute x,y where the wheel stops rolling
		wheelOffset = 0;
		mouseReleased(new MouseEvent(
				currentEvent.getComponent(),
				MouseEvent.MOUSE_RELEASED,
				System.currentTimeMillis(),
				currentEvent.getModifiers() | MouseEvent.BUTTON1_MASK,//we always pass left click
				currentEvent.getX(),
				currentEvent.getY() + summaryOffset,
				currentEvent.getXOnScreen(),
				currentEvent.getYOnScreen() + summaryOffset,
				1,
				false,
				MouseEvent.BUTTON1));
		_log.debug("mouse up - x:" + currentEvent.getX() + " , y:" + (currentEvent.getY() + summaryOffset));
	}

	@Override
	public void mouseDragged(MouseEvent evt) {
		if (evt.isShiftDown())
			return;
		if (!isDeviceInputActive(evt))
			return;
		new ActionEventBuilder(getDevice(), evt).setPoint(getDevice().getProxySettings().getPanel().getRawPoint(evt.getPoint())).execute();
	}

	@Override
	public void mousePressed(MouseEvent evt) {
		if (evt.isShiftDown()) {
			// Shift clicks are not sent as press and release; the press time is kept so
			// mouseClicked can send one click whose delay is the hold time.
			this.lastShiftPressEvent = evt;
			return;
		}
		if (!isDeviceInputActive(evt))
			return;
		new ActionEventBuilder(getDevice(), evt).setPoint(getDevice().getProxySettings().getPanel().getRawPoint(evt.getPoint())).execute();
	}

	@Override
	public void mouseReleased(MouseEvent evt) {
		if (evt.isShiftDown())
			return;
		releaseScroll(evt); //any regular mouse release (not scrolling) should also kill a scroll operation before executing the real action
		if (!isDeviceInputActive(evt))
			return;
		new ActionEventBuilder(getDevice(), evt).setPoint(getDevice().getProxySettings().getPanel().getRawPoint(evt.getPoint())).execute();
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.isShiftDown() && isDeviceInputActive(e) && SwingUtilities.isLeftMouseButton(e)){
			Point point = getDevice().getProxySettings().getPanel().getRawPoint(e.getPoint());
			// This needs an earlier shift press; without one lastShiftPressEvent is null.
			getDevice().click(null, -1, (int)point.getX(), (int)point.getY(), e.getClickCount(),false,(int)(e.getWhen()-lastShiftPressEvent.getWhen()));
		}
	}

	@Override
	public synchronized void mouseWheelMoved(MouseWheelEvent evt) {
		if (!isDeviceInputActive(evt))
			return;
		// Ctrl+wheel is passed through as a raw wheel action instead of a drag.
		if (!evt.isControlDown()) {
			this.lastWheelEvent = evt;
			// The first notch presses the button, later notches only drag while it stays down.
			if (wheelOffset == 0) {
				mousePressed(new MouseEvent(
						evt.getComponent(),
						MouseEvent.MOUSE_PRESSED,
						evt.getWhen(),
						evt.getModifiers() | MouseEvent.BUTTON1_MASK,//we always pass left click
						evt.getX(),
						evt.getY(),
						evt.getXOnScreen(),
						evt.getYOnScreen(),
						1,
						false,
						MouseEvent.BUTTON1));
				_log.debug("mouse down - x:" + evt.getX() + " , y:" + evt.getY());
			}
			// Wheel rotation is positive downward, so it is subtracted; with offset 1 the drag
			// goes to y+2*42.
			wheelOffset -= evt.getWheelRotation(); //vertical scroll
			mouseDragged(new MouseEvent(
					evt.getComponent(),
					MouseEvent.MOUSE_DRAGGED,
					evt.getWhen() + 30L, // make sure the 'mouse dragged' message is a bit further than mouse down (pressed) in time
					evt.getModifiers() | MouseEvent.BUTTON1_MASK,//we always pass left click
					evt.getX(),
					evt.getY() + (wheelOffset > 0 ? wheelOffset + 1 : wheelOffset - 1) * SCROLL_PIXELS_PER_NOTCH,//check in which direction we scrolled
					evt.getXOnScreen(),
					evt.getYOnScreen() + (wheelOffset > 0 ? wheelOffset + 1 : wheelOffset - 1) * SCROLL_PIXELS_PER_NOTCH,
					1,
					false,
					MouseEvent.BUTTON1));
			_log.debug("mouse drag - x:" + evt.getX() + " , y:" + (evt.getY() + (wheelOffset > 0 ? wheelOffset + 1 : wheelOffset - 1) * SCROLL_PIXELS_PER_NOTCH));
		}else {
			new ActionEventBuilder(getDevice(), evt).setPoint(getDevice().getProxySettings().getPanel().getRawPoint(evt.getPoint())).execute();
		}
	}




	private boolean isDeviceInputActive(InputEvent e) {
		AbstractDevice device = getDevice();
		if (device == null || device.getProxySettings() == null || device.getProxySettings().getPanel() == null)
			return false;
		// Hierarchy mode and the alt state turn device input off.
		if (device.getProxySettings().getPanel().isHierarcyMode() || device.getProxySettings().getPanel().isAlt())
			return false;
		return true;
	}

	final AbstractDevice getDevice() {
		return deviceRef.get();
	}

	public synchronized void stop() {
		this.stopped = true;
	}
}
