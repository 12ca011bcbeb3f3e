/*
 * Combines a recorded sequence of atomic actions into one device action whose metadata comes from
 * the two ends of the sequence. The first atomic action supplies the execution device, flags, ID,
 * pre-action screenshot, UI dump, foreground app and screen provider. The last one supplies the
 * post-action image. Subclasses classify the gesture in their constructors and execute it as a
 * whole.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.ForegroundAppInfo;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ScreenProvider;
import com.torlelin.image.agent.wp.ClickHandler;
import com.torlelin.imagecache.CachedImage;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public abstract class AggregatedAction extends DeviceAction {


	private static final long serialVersionUID = -3127683342722876130L;

	/**
	 * The list must hold at least one action, since the device, flags, success state and ID are
	 * all copied from its first element.
	 */
	AggregatedAction(ArrayList<AtomicAction> atomicActionList) {
		super(atomicActionList.get(0).getDeviceForExecution());
		this.forAggregation = atomicActionList.get(0).forAggregation;
		this.forReporter = atomicActionList.get(0).forReporter;
		this.forExecution = atomicActionList.get(0).forExecution;
		this.forAnalyzer = atomicActionList.get(0).forAnalyzer;
		this.success = atomicActionList.get(0).success;
		this.atomicActionList = atomicActionList;
		// Fixed at construction, so actions added to the list later are not seen by methods that
		// use this index.
		lastActionListIndex = atomicActionList.size() - 1;
		ID = atomicActionList.get(0).getID();
	}

	protected int lastActionListIndex;

	protected ArrayList<AtomicAction> atomicActionList = null;

	public ArrayList<AtomicAction> getAtomicActionList() {
		return atomicActionList;
	}

	/**
	 * Time between the first and last recorded events; for example, events stamped 1000 and 1450
	 * give 450 ms.
	 */
	public long getActionDurationInMilis() {
		return atomicActionList.get(lastActionListIndex).getEvent().getWhen() - atomicActionList.get(0).getEvent().getWhen();
	}

	@Override
	public BufferedImage getPreActionScreenShot() {
		return atomicActionList.get(0).getPreActionScreenShot();
	}

	@Override
	public BufferedImage getPostActionScreenShot() {
		return getPostCachedImage().getImage();
	}

	@Override
	public ForegroundAppInfo getRunningActivityInfo() {
		return atomicActionList.get(0).getRunningActivityInfo();
	}

	@Override
	public CachedImage getPreCachedImage() {
		return atomicActionList.get(0).getPreCachedImage();
	}

	@Override
	public CachedImage getPostCachedImage() {
		return atomicActionList.get(atomicActionList.size()-1).getPostCachedImage();
	}

	@Override
	public UiNode getPreNativeSearchElement() {
		return atomicActionList.get(0).getPreNativeSearchElement();
	}

	@Override
	public boolean isAtomic() {
		return false;
	}
	
	@Override
	public ScreenProvider getScreenProvider() {
		return atomicActionList.get(0).getScreenProvider();
	}

	private void processClickWindowsPhone(Point point, boolean isPreAction) {
		ActionData a1 = (ActionData) this;
		new ClickHandler(getDeviceForExecution(), point, isPreAction).process();
	}
	
	@Override
	protected boolean shouldExecute() {
		// Runs only when execution is enabled and the first atomic action has not already
		// succeeded.
		return forExecution && !atomicActionList.get(0).isSuccess();
	}

}
