/*
 * Tracks when one listener was last notified and allows notifying it early, but only within a
 * budget maxDelay that earlier early deliveries use up and late ones give back.
 */
package com.torlelin.device.android.minicap;

class RefreshListener {
	private final IMinicapClientListener listener;
	private final long refreshPeriod;
	private final long maxDelay;
	private long lastTime;
	private long accumulated = 0;
	final MinicapClient controller;
	
	RefreshListener(MinicapClient controller, IMinicapClientListener listener, long refreshPeriod) {
		this.controller = controller;
		this.listener = listener;
		this.refreshPeriod = refreshPeriod;
		this.maxDelay = controller.settings.scaleTime(refreshPeriod);

		lastTime = 0;
		accumulated = 0;
	}
	
	@Override
	public int hashCode() {
		return listener.hashCode();
	}
		
	@Override
	public boolean equals(Object obj) {
		return obj != null && obj instanceof RefreshListener && this.listener == ((RefreshListener)obj).listener;
	}
	
	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder(listener.toString());
		if(b.length() > 0 && b.charAt(b.length()-1) == ')') {
			b.insert(b.length() - 1, " refreshPeriod=" + refreshPeriod);
		} else {
			b.append(" refreshPeriod=").append(refreshPeriod);
		}		
		return b.toString();
	}
	
	IMinicapClientListener getListener() {
		return listener;
	}
	
	boolean isDue(long now) {
		// Example: lastTime 1000, period 100, maxDelay 30, accumulated 10 makes it due from 1080
		// on.
		return now >= lastTime + refreshPeriod - (maxDelay - accumulated);
	}
	
	void update(long now, boolean due) {
		if(due) {
			// only if it was really notified i.e. the notification was due
			final long dd = lastTime + refreshPeriod - now;
			accumulated = Math.min(Math.max(0, accumulated + dd), maxDelay);
		}
		lastTime = now;
	}
}
