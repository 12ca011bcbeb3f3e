/*
 * Taps a screen corner that lies outside the foreground activity's bounds. If there is no ACTIVITY
 * parameter, nothing is tapped and the command still returns true.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.ForegroundAppInfo;
import com.torlelin.image.deviceactions.analyzer.ActionParameter;
import com.torlelin.imagestudio.commands.ScriptCommand;

import java.awt.Point;
import java.awt.Rectangle;

public class ClickOutsideFocus extends NativeElementAction  {
	
	@Override
	public void configure() {}
	
	@Override
	protected boolean internalExecute(){
		if (parameters.containsKey(ActionParameter.ACTIVITY)) {
			ForegroundAppInfo fai = (ForegroundAppInfo) parameters.get(ActionParameter.ACTIVITY);
			AbstractDevice device = (AbstractDevice) parameters.get(ActionParameter.DEVICE);
			clickOutsideBounds(fai.bounds, device); 				
		}
		return true;
	}
	/**
	 * Screen size comes from the cached device info as a "WxH" string. For example, "1080x1920"
	 * gives w=1080 and h=1920. Corners inset by one pixel are tried in this order: top-left,
	 * bottom-left, top-right, bottom-right. The first corner not contained in the bounds gets one
	 * tap. With bounds (0,0,1080,1800), the point (1,1) is inside, so (1,1919) is tapped. If the
	 * bounds cover all four corners, a RuntimeException is thrown.
	 */
	private void clickOutsideBounds(Rectangle bounds, AbstractDevice device) {
		String[] screenSize = DeviceInfoCache
                .getInstance().getOrCreateDeviceInfo
                    (device).getScreenSize().split("x");
		int w = Integer.parseInt(screenSize[0]) ;
		int h = Integer.parseInt(screenSize[1]) ;
		if (!bounds.contains(new Point(1, 1))) {
			device.sendTap(null, -1, 1, 1, 1, false, 100);
		} else {
			if (!bounds.contains(new Point(1, h - 1))) {
				device.sendTap(null, -1, 1, h - 1, 1, false, 100);
			} else {
				if (!bounds.contains(new Point(w - 1, 1))) {
					device.sendTap(null, -1, w - 1, 1, 1, false, 100);
				} else {
					if (!bounds.contains(new Point(w - 1, h - 1))) {
						device.sendTap(null, -1, w - 1, h - 1, 1, false, 100);
					} else {
						throw new RuntimeException("Can't find an un-focused point on screen");
					}
				}
			}
		}				
	}
	
	@Override
	public String getDescription() {
		return "Click outside focused activity bounds";
	}
	
	@Override
	public ScriptCommand getCommandImage() {
		return null;
	}
}
