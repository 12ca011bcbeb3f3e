package com.torlelin.image.deviceactions.input;

/**
 * Ends a wheel drag once no wheel notch has arrived for 600 ms by sending the matching release.
 */
class ScrollEndThread extends Thread {
	final DeviceMouseListener owner;
	ScrollEndThread(DeviceMouseListener owner, String name) {
		super(name);
		this.owner = owner;
		this.start();
	}
	public void run() {
		// Exits once the listener is stopped or the device has been collected.
		while (!owner.stopped && owner.getDevice()!=null) {//background thread which checks and ends scrolls if necessary.
			try {
				Thread.sleep(50);
				// Locks the listener while releasing the scroll.
				synchronized (owner) {
					if (owner.wheelOffset != 0 && owner.lastWheelEvent != null
							&& owner.lastWheelEvent.getWhen() + DeviceMouseListener.SCROLL_IDLE_TIMEOUT_MS < System.currentTimeMillis()) {// once we stop scrolling for 600ms, the scroll is ended
						owner.releaseScroll(owner.lastWheelEvent);
						owner.lastWheelEvent = null;
					}
				}
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				// Other errors skip this pass so the watcher keeps running.
				continue;
			}
		}
	}
}
