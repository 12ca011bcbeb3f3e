/*
 * Single recorded input step that a device can replay, carrying its input event and lazily
 * collected context: screenshots before and after, a UI dump and the screen provider. The
 * collectors fill each value at most once, so later calls keep the first capture. Aggregated
 * actions reference these steps through the containing list. delayLastAtomic reads that list to
 * pace the end of a two-event gesture against the first event's execution time.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.Device;
import com.torlelin.device.ForegroundAppInfo;
import com.torlelin.device.dump.DumpAllCodeLoc;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.screen.Screen;
import com.torlelin.image.ScreenProvider;
import com.torlelin.image.agent.qtpaddin.QtpAddinController;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.utils.ThreadUtils;

import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class AtomicAction extends DeviceAction {

	private static final long serialVersionUID = -4203213760407816493L;
	private static final Logger log = Logger.getLogger(AtomicAction.class);

	AtomicAction(Device device, InputEvent event) {
		super(device);
		this.event = event;
		// The ID is the event's timestamp, or the current time when there is no event.
		ID = event != null ? event.getWhen() : System.currentTimeMillis();
	}

	protected InputEvent event;
	protected UiNode preSearchElement = null;
	/**
	 * Set from outside; while it stays null, delayLastAtomic fails internally and only logs.
	 */
	protected ArrayList<AtomicAction> contanningActionList = null;

	public ArrayList<AtomicAction> getContanningActionList() {
		return contanningActionList;
	}

	public void setContanningActionList(ArrayList<AtomicAction> contanningActionList) {
		this.contanningActionList = contanningActionList;
	}

	public InputEvent getEvent() {
		return event;
	}

	protected CachedImage preActionScreenShot = null;

	@Override
	public CachedImage getPreCachedImage() {
		return preActionScreenShot;
	}

	@Override
	public BufferedImage getPreActionScreenShot() {
		if (preActionScreenShot == null)
			return null;
		return preActionScreenShot.getImage();
	}

	protected CachedImage postActionScreenShot = null;

	@Override
	public CachedImage getPostCachedImage() {
		return postActionScreenShot;
	}

	private ForegroundAppInfo activity = null;

	protected boolean firstInGesture = false;
	/**
	 * Held weakly, so the provider can be garbage-collected, after which getScreenProvider returns
	 * null.
	 */
	private WeakReference<ScreenProvider> screenProviderRef;

	@Override
	public BufferedImage getPostActionScreenShot() {
		return postActionScreenShot.getImage();
	}

	public void collectPreScreenShot() {
		// Captures only once; a missing screen leaves the field null, and any exception is logged
		// rather than thrown.
		if (preActionScreenShot == null)
			try {
				Screen screen = getDeviceForExecution().getScreen(false);
				if (screen != null)
					preActionScreenShot = new CachedImage(screen.getImage());
			} catch (Exception e) {
				log.error("Could not collect screen shot", e);
			}
		if (preActionScreenShot == null) {
			log.warn("screen shot is null");
		}
	}
	
	private AtomicAction getThis() {
		return this;
	}

	public void collectPostScreenShot() {
		// Unlike the pre capture, a failure here propagates to the caller.
		if (postActionScreenShot == null) {
			postActionScreenShot = new CachedImage(getDeviceForExecution().getScreen(false).getImage());
		}
	}

	public abstract boolean internalExecute(Device device);

	@Override
	public boolean internalExecute() {
		// Waits first so that a closing up event replays with roughly its recorded gap after the
		// down event.
		delayLastAtomic();
		return internalExecute(getDeviceForExecution());
	}

	@Override
	public ForegroundAppInfo getRunningActivityInfo() {
		return activity;
	}

	@Override
	public synchronized UiNode getPreNativeSearchElement() {
		return preSearchElement;
	}

	public synchronized void collectPreNativeSearchElement() {
		// Synchronized with the getter, so the dump is fetched once even when called from several
		// threads.
		if (preSearchElement != null)
			return;
		preSearchElement = getDeviceForExecution().getDumpRoot(DumpAllCodeLoc.getInstance(), new String[0]);
	}

	public final boolean isFirstInGesture() {
		return firstInGesture;
	}

	public void setFirstInGesture(boolean firstInGesture) {
		this.firstInGesture = firstInGesture;
	}

	public void setScreenProvider(ScreenProvider screenProvider) {
		this.screenProviderRef = new WeakReference<ScreenProvider>(screenProvider);
	}

	@Override
	public ScreenProvider getScreenProvider() {
		return screenProviderRef.get();
	}

	@Override
	public boolean isAtomic() {
		return true;
	}
	
	/*
	 * Delays the MouseUp/ButtonUp that ends a two-event gesture so that the gap
	 * to its down event matches the recorded one (capped at 2 seconds, skipped
	 * when 100 ms or less)
	 */
	public void delayLastAtomic() {
		try {
			if (getType().equals(ActionType.MouseUp) && getContanningActionList().size() == 2
			|| getType().equals(ActionType.ButtonUp) && getContanningActionList().size() == 2) {
				long startTime = getContanningActionList().get(0).getEvent().getWhen();
				long startExecutionTime = getContanningActionList().get(0).getExecutionTime();
				// Example: a down at 1000 and an up at 1800 give a target of 800 ms. If the down
				// step started executing 300 ms ago, the delay is 500 ms and is slept in full. A
				// 3000 ms delay would be cut to 2000, and an 80 ms one skipped.
				long targetDerivation = getEvent().getWhen() - startTime;
				long durationAfterExecution = System.currentTimeMillis() - startExecutionTime;
				
				if (durationAfterExecution < targetDerivation) {
					long delay = targetDerivation - durationAfterExecution;
					
					long waitTime = delay > 2000 ? 2000 : delay;
	                if (waitTime > 100) {
						ThreadUtils.sleep(waitTime);
	                }
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing containing list or event, only logs and lets
			// execution continue without waiting.
			_log.error("Failed to delay LastAtomic execution");
		}
	}
	
	@Override
	protected boolean shouldExecute() {
		// Suppressed while automation-only mode is on and the QTP add-in is recording.
		return forExecution && !(ProductConfig.isAutomationOnly() && QtpAddinController.getInstance().recording()) && true;
	}
}
