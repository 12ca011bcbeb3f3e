/*
 * Wheel-driven pinch step that derives two values from the device's screen size and its own point.
 * The radius is how far one wheel notch moves the fingers, and the range is how far they can
 * spread before leaving the screen. All steps of one gesture share the first step's point.
 * calculateScreenGraphics keeps the arrow state on that first step, so each call advances a
 * running offset used for drawing.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.appiphone.AppiphoneDevice;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;

public abstract class PinchInputAction extends InputAction implements ActionMarker {

	private int radius = 10;
	private int range = 0;
	
	PinchInputAction(Device device, InputEvent e, Point point) {
		super(device, e, point);
		/* NOTE: Change this to control extent of screen size that should be used for pinch movement 
		 *  from middle point */
		double onePercentFromWindow = 0.05;
		double actionRatioOnIOSScale = onePercentFromWindow / 5;
		/* NOTE: The following parameters only change for scaled iOS devices */
		int retractWindowsHeight = 0;
		double actionRatioOnUserScale = 1;
		
		// iOS devices use 1% of the screen height and others 5% of the width; for example, a width
		// of 1080 gives a radius of 54.
		if (device.getDeviceType().equals(DeviceType.IOS_APP) || device.getDeviceType().equals(DeviceType.IOS)) {
			if(((AppiphoneDevice) device).isScaled()){
				retractWindowsHeight = 100;
				actionRatioOnUserScale = ((AppiphoneDevice) device).getScale();
			}
			radius = (int) ((device.getScreenSize().getHeight()) * actionRatioOnIOSScale);
		} else {
			radius = (int) ((device.getScreenSize().getWidth()) * onePercentFromWindow);
		}
		// Distances to the bottom and top edges, each shortened by the retracted height on scaled
		// iOS devices.
		int rangeDownSide = (int)device.getScreenSize().getHeight() - retractWindowsHeight - point.y;
		int rangeUpSide = -retractWindowsHeight + point.y;
		range = Math.min(rangeDownSide,rangeUpSide);
		// Example: a height of 1920 and y of 500 give 1420 and 500, so the range is 500. On scaled
		// iOS with height 1334, y 600 and scale 2, the range is min(634, 500) / 2 = 250, truncated
		// to an int.
		range /= actionRatioOnUserScale;
	}
	
	public int getRadius() {
		return radius;
	}

	public int getRange() {
		return range;
	}

	@Override
	public Point getPoint() {
		try {
			AtomicAction atomicAction = getContanningActionList().get(0);
			// Later steps return the first step's point; any failure, such as a missing containing
			// list, falls back to this step's own point.
			if (!atomicAction.equals(this) && atomicAction instanceof PinchInputAction)
				return ((PinchInputAction) getContanningActionList().get(0)).getPoint();
		} catch (Exception e) {
		}
		return super.getPoint();
	}

	private int arrowOffset = 0;
	private Boolean arrowInside = null;
	private static final double SCREEN_PERCENTAGE = 0.05;

	public Object[] calculateScreenGraphics(double scale) {
		if(getDevice().getDeviceType().equals(DeviceType.WP8)){
			return null;
		}
		
		final PinchInputAction sourceAction;
		try {
			sourceAction = (PinchInputAction) getContanningActionList().get(0);
		} catch (NullPointerException e) {
			_log.warn("Action not aggregated!");
			return null;
		}
		// The base is 5% of the screen height and is added to the returned offset.
		int arrowBasePoint = (int) (getDevice().getScreenSize().getHeight() * SCREEN_PERCENTAGE);
		
		// Example: a radius of 54, a scale of 0.5 and a scroll amount of 3 give steps of 81. A
		// first pinch-in therefore sets the offset to 81 with the arrow inside, and 81 plus the
		// base is returned.
		int impactOfRadius = (int)(getRadius() * scale);
		int wheelRotation = Math.abs(((MouseWheelEvent)event).getScrollAmount());
		if(type.equals(ActionType.PinchIn)){
			// For a pinch-in, the offset grows and the arrow points inside unless it currently
			// points outside, in which case the offset shrinks; pinch-out mirrors this.
			if(Boolean.FALSE.equals(sourceAction.arrowInside)){
				sourceAction.arrowOffset -= impactOfRadius * wheelRotation;
			}else{
				sourceAction.arrowOffset += impactOfRadius * wheelRotation;
				sourceAction.arrowInside = Boolean.TRUE;
			}
		}
		if(type.equals(ActionType.PinchOut)){
			if(Boolean.TRUE.equals(sourceAction.arrowInside)){
				sourceAction.arrowOffset -= impactOfRadius * wheelRotation;
			}else{
				sourceAction.arrowOffset += impactOfRadius * wheelRotation;
				sourceAction.arrowInside = Boolean.FALSE;
			}
		}
		// An offset below one radius step resets to a full step and flips the arrow direction,
		// after which the offset is capped at the range.
		if(sourceAction.arrowOffset < impactOfRadius){
			sourceAction.arrowOffset = impactOfRadius * wheelRotation; 
			sourceAction.arrowInside = Boolean.TRUE.equals(sourceAction.arrowInside) ? Boolean.FALSE : Boolean.TRUE;
		}
		if(sourceAction.arrowOffset > getRange()){
			sourceAction.arrowOffset = getRange();
		}
		return new Object[]{sourceAction.arrowOffset + arrowBasePoint, sourceAction.arrowInside.booleanValue()};
	}

}
