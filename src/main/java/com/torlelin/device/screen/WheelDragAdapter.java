/*
 * Turns mouse-wheel scrolling without Ctrl into a simulated left-button drag on a
 * DeviceScreenView. The first notch sends a press, and each notch moves the drag point by
 * WHEEL_STEP pixels per accumulated notch. The drag is released on the next real mouse release, or
 * by WheelDragTimer once the wheel has been idle. Ctrl-wheel events and ordinary press, drag and
 * release events go straight to the view, which is held weakly, so the handlers do nothing once it
 * is collected.
 */
package com.torlelin.device.screen;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.ref.WeakReference;

import org.apache.log4j.Logger;

public class WheelDragAdapter extends MouseAdapter {
	
	/**
	 * Started by the constructor. It reads wheelAccumulator and lastWheelEvent while holding this
	 * adapter's monitor.
	 */
	Thread wheelThread = new WheelDragTimer(this);
	static Logger log = Logger.getLogger(WheelDragAdapter.class.getName());
	
	private static final int WHEEL_STEP = 42;
	static final int WHEEL_TIMEOUT_MS = 600;
	
	private WeakReference<DeviceScreenView> displayRef = null;
	
	/**
	 * Signed count of notches in the current simulated drag, positive for upward scrolling; zero
	 * means no drag is pressed.
	 */
	int wheelAccumulator = 0;
	
	
	public WheelDragAdapter(DeviceScreenView display) {
		displayRef = new WeakReference<DeviceScreenView>(display);
		wheelThread.start();
	}
	
	
	final DeviceScreenView getDisplay() {
		return displayRef.get();
	}

	
	@Override
	public void mouseMoved(MouseEvent e) {}


	

	final void releaseWheelDrag(MouseEvent e) {
		if ( wheelAccumulator == 0) {
			return;
		}
		
		// The release overshoots by two notches in the drag direction: a count of 3 becomes 5, so
		// the release lands 5*42=210 px below the event point.
		wheelAccumulator = (wheelAccumulator < 0) ? wheelAccumulator - 2 : wheelAccumulator + 2;
		
		int addY = 0;
		
		addY = wheelAccumulator * WHEEL_STEP;
		
		// Cleared before the synthetic mouseReleased, whose call back into this method then
		// returns at the zero check instead of recursing.
		wheelAccumulator = 0;
		
		/* release wheel drag	 */
		mouseReleased(new MouseEvent(e.getComponent(), MouseEvent.MOUSE_RELEASED, 
				System.currentTimeMillis(), e.getModifiers() | MouseEvent.BUTTON1_MASK, 
				e.getX(), e.getY() + addY, e.getXOnScreen(), e.getYOnScreen() + addY, 1, false, MouseEvent.BUTTON1 ));
		
		
		log.debug("mouse up - x:"+e.getX() + " , y:" + (e.getY() + addY));
	}
	
	
	@Override
	public void mouseDragged(MouseEvent e) {
		DeviceScreenView display = getDisplay();
		if (display == null) {
			return;
		}
		display.handleMouseEvent(e);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		DeviceScreenView display = getDisplay();
		if (display == null) {
			return;
		}
		display.handleMouseEvent(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
		// A real release first ends any wheel drag with the synthetic release, before the real
		// event is passed on.
		releaseWheelDrag(e);
			
		DeviceScreenView display = getDisplay();
		if (display == null) {
			return;
		}
		display.handleMouseEvent(e);
	}

	/**
	 * Last non-Ctrl wheel event. WheelDragTimer uses its timestamp for the idle timeout and its
	 * position for the release.
	 */
	MouseEvent lastWheelEvent = null;
	
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		
		if (!e.isControlDown()) {
				
			lastWheelEvent = e;
			
			/*	simulate dragging using mouse wheel	*/
			if (wheelAccumulator == 0) {
				mousePressed(new MouseEvent(e.getComponent(), MouseEvent.MOUSE_PRESSED, 
						e.getWhen(), e.getModifiers() | MouseEvent.BUTTON1_MASK, 
						e.getX(), e.getY(), e.getXOnScreen(), e.getYOnScreen(), 1, false, MouseEvent.BUTTON1 ));
				log.debug("mouse down - x:"+e.getX() + " , y:" + e.getY());
			} 
			
			// prepare drag event
			wheelAccumulator -= e.getWheelRotation();
			// For example, a count of 1 with rotation 1 would reach 0, so it steps on to -1.
			if (wheelAccumulator == 0) {
				// keep the drag pressed: step past zero in the new direction
				wheelAccumulator -= e.getWheelRotation();
			}
				
			// The drag target sits one notch past the count: a count of 2 moves to y+3*42=126 px,
			// and a count of -1 to y-2*42=-84 px.
			mouseDragged(new MouseEvent(e.getComponent(), MouseEvent.MOUSE_DRAGGED, 
					e.getWhen() + 30, e.getModifiers() | MouseEvent.BUTTON1_MASK, 
					e.getX(), e.getY() + ( (wheelAccumulator > 0 ) ? wheelAccumulator  + 1 : wheelAccumulator - 1) * WHEEL_STEP, 
					e.getXOnScreen(), e.getYOnScreen() + ( (wheelAccumulator > 0 ) ? wheelAccumulator  + 1 : wheelAccumulator - 1) * WHEEL_STEP, 
					1, false, MouseEvent.BUTTON1 ));
				
			log.debug("mouse drag - x:"+e.getX() + " , y:" + (e.getY() + ( (wheelAccumulator > 0 ) ? wheelAccumulator  + 1 : wheelAccumulator - 1) * WHEEL_STEP));
			
		} else {	
			DeviceScreenView display = getDisplay();
			if (display == null) {
				return;
			}
			display.handleMouseEvent(e);
		}
	}
	
	/**
	 * Only sets the flag; the timer's loop sees it before its next 50 ms sleep.
	 */
	public synchronized void stop() {
		stopRequested = true;	
	}
	



	protected boolean stopRequested = false;
	
}
