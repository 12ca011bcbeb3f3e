/*
 * Background loop for WheelDragAdapter that wakes every 50 ms. While holding the adapter's
 * monitor, it releases a pending wheel drag once the last wheel event is more than
 * WHEEL_TIMEOUT_MS old.
 */
package com.torlelin.device.screen;

public class WheelDragTimer extends Thread {

	
	final WheelDragAdapter listener;


	public WheelDragTimer(WheelDragAdapter listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void run() {
		// Exits after stop is requested, once the display has been collected, or on interrupt;
		// other exceptions are traced and the loop goes on.
		while (!(listener.stopRequested) && listener.getDisplay() != null) {
			try {
				sleep(50);
				synchronized (listener) {					
					if (listener.wheelAccumulator != 0 && listener.lastWheelEvent != null) {					
						// release the simulated drag once the wheel has been idle for 600 ms
						if(listener.lastWheelEvent.getWhen() + WheelDragAdapter.WHEEL_TIMEOUT_MS < System.currentTimeMillis()) {
							listener.releaseWheelDrag(listener.lastWheelEvent);
							listener.lastWheelEvent = null;
						}
					}
				}
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				WheelDragAdapter.log.trace("Error in mouse wheel drag listener",e);
			}
		}
	}	
}
