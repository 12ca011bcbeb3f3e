/*
 * Taps the centre of the resolved native element. Subclasses change only the click count, the
 * press duration and the label. prepare runs the shared scroll-into-view lookup, then closes an
 * open keyboard and stores the screen after dismissal as PRE_SCREEN in results. A tap that throws
 * is recorded as EXECUTION_EXCEPTION and returns false, while a centre outside the screen throws a
 * RuntimeException.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ForegroundAppInfo;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.deviceactions.analyzer.ActionParameter;
import com.torlelin.image.deviceactions.analyzer.ActionResultStatus;
import com.torlelin.imagestudio.commands.ScriptCommand;
import com.torlelin.imagecache.CachedImage;

import java.awt.Point;

public class TapElement extends NativeElementAction {
	@Override
	public void configure() { }

	@Override
	public void prepare(AbstractDevice device) {
		super.prepare(device);
		if (device == null) {
			device = (AbstractDevice) parameters.get(ActionParameter.DEVICE);
		}
		ForegroundAppInfo activity = (ForegroundAppInfo) parameters.get(ActionParameter.ACTIVITY);
		// close the keyboard and record the screen as it is afterwards
		if (activity != null && activity.keyboardOpen) {
			device.dismissKeyboard();
			results.put(ActionResultStatus.PRE_SCREEN, new CachedImage(device.getScreen(true).getImage()));
		}	
	}
	
	@Override
	protected boolean internalExecute() {
		UiNode nativeElement = (UiNode) parameters.get(ActionParameter.CONSUMER);
		AbstractDevice device = (AbstractDevice) parameters.get(ActionParameter.DEVICE);
		Point pointToClick = getCenter(nativeElement);
		if (device.getPhysicalScreenSize().width < pointToClick.x || device.getPhysicalScreenSize().height < pointToClick.y) {			
			throw new RuntimeException("Element's center isn't on screen");
		}
		try {
			// The defaults are 1 click with a press duration of 100. DoubleClick overrides the
			// count and LongClick overrides the duration.
			device.sendTap(null, -1, pointToClick.x, pointToClick.y, getClickCount(), false, getPressDuration());
		} catch (Exception ex) {
			results.put(ActionResultStatus.EXECUTION_EXCEPTION, ex);
			return false;
		}
		return true;
	}
	
	protected int getClickCount() {
		return 1;
	}	

	protected int getPressDuration() {
		return 100;
	}
	
	@Override
	public String getDescription() {
		String elementLabel = (String) parameters.get(ActionParameter.DISPLAYED_IDENTIFICATION);
		// Without a displayed identification, the description is null. Otherwise it reads like
		// "Long click OK".
		if (elementLabel == null) {
			return null;
		}
		return getActionLabel() + " " + elementLabel;
	}

	protected String getActionLabel() {
		return "Click";		
	}
	
	@Override
	public ScriptCommand getCommandImage() {
		return null;
	}
}
