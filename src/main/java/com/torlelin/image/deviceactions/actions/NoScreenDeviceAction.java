/*
 * Base for actions that have no screen side. Every screenshot, cached image, UI node, activity and
 * screen provider getter returns null, and the action is never atomic. Execution is gated only by
 * the forExecution flag. Subclasses supply internalExecute and a text description, and they may
 * override the duration, which defaults to 0.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.device.ForegroundAppInfo;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ScreenProvider;
import com.torlelin.imagecache.CachedImage;

import java.awt.image.BufferedImage;

public abstract class NoScreenDeviceAction extends DeviceAction {

	private static final long serialVersionUID = 5626296312943644678L;
	
	NoScreenDeviceAction(Device deviceForExecution) {
		super(deviceForExecution);
	}

	@Override
	public BufferedImage getPreActionScreenShot() {
		return null;
	}

	@Override
	public BufferedImage getPostActionScreenShot() {
		return null;
	}

	@Override
	public CachedImage getPreCachedImage() {
		return null;
	}

	@Override
	public CachedImage getPostCachedImage() {
		return null;
	}

	@Override
	public ActionType getType() {
		return super.getType();
	}

	@Override
	public UiNode getPreNativeSearchElement() {
		return null;
	}

	@Override
	public ForegroundAppInfo getRunningActivityInfo() {
		return null;
	}

	@Override
	public boolean isAtomic() {
		return false;
	}

	@Override
	public ScreenProvider getScreenProvider() {
		return null;
	}

	@Override
	protected boolean shouldExecute() {
		return forExecution;
	}
	
	/**
	 * LaunchUrlAction overrides this with 5500.
	 */
	public int getDurationActionTime() {
		return 0;
	}

    public abstract String getActionDescription();
}
