/*
 * Merges recorded wheel-driven pinch steps into one pinch around the first step's point. The
 * constructor sums the wheel rotation of every pinch step to choose the direction and size.
 * Execution then performs a single pinch on the device taken from the first step. Element and dump
 * data for before the gesture come from the first step, and data for after it from the last.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.recorder.locator.ElementLocator;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;

public class PinchGesture extends AggregatedAction implements ActionData {
	private int radius = 0;
	private boolean pinchIn = false;
	private Point point;
	private Device device;
	
	/**
	 * The first step must be a PinchInputAction, since its point, radius and range are read
	 * through casts.
	 */
	public PinchGesture(ArrayList<AtomicAction> atomicActionList) {
		super(atomicActionList);
		point = ((InputAction)atomicActionList.get(0)).getPoint();
		device = atomicActionList.get(0).getDevice();
		int wheelRotation = 0;
		for(AtomicAction action : atomicActionList){
			if(action instanceof PinchInputAction){
				wheelRotation += ((MouseWheelEvent)action.getEvent()).getWheelRotation();
			}
		}
		// A net rotation of zero also counts as pinching in.
		pinchIn = wheelRotation >= 0;
		// Example: a step radius of 54 and rotations of 1, 1 and 1 give 162, which is then capped
		// to the first step's range, for instance 120.
		radius += ((PinchInputAction) atomicActionList.get(0)).getRadius() * Math.abs(wheelRotation);
		if(radius > ((PinchInputAction)atomicActionList.get(0)).getRange()){
			radius = ((PinchInputAction)atomicActionList.get(0)).getRange();
		}
		type = pinchIn ? ActionType.PinchIn : ActionType.PinchOut; 
	}

	@Override
	public Point getPoint() {
		return point;
	}

	public int getRadius() {
		return radius;
	}
	
	@Override
	public ElementLocator getPreNativeData() {
		return ((ActionData)atomicActionList.get(0)).getPreNativeData();
	}
	
	@Override
	public ElementLocator getPostNativeData() {
		return ((ActionData)atomicActionList.get(lastActionListIndex)).getPostNativeData();
	}

	@Override
	public String getPreWebElement() {
		return ((ActionData)atomicActionList.get(0)).getPreWebElement();
	}

	@Override
	public String getPostWebElement() {
		return ((ActionData)atomicActionList.get(lastActionListIndex)).getPostWebElement();
	}
	
	@Override
	public Rectangle getImageRectangle() {
		return ((ActionData)atomicActionList.get(0)).getImageRectangle();
	}

	@Override
	protected boolean internalExecute() {
		// Uses the device captured from the first step rather than getDeviceForExecution.
		return device.pinch(pinchIn, point.x, point.y, radius, false);
	}

	@Override
	public UiNode getPreNativeSearchElement() {
		return ((ActionData)atomicActionList.get(0)).getPreNativeSearchElement();
	}

	@Override
	public WebDumpFetcher getPreWebDump() {
		return ((ActionData)atomicActionList.get(0)).getPreWebDump();
	}

	@Override
	public WebElementNode getPreWebSearchElement() {
		return ((ActionData)atomicActionList.get(0)).getPreWebSearchElement();
	}

	@Override
	public int getPreNativeIndex() {
		return ((ActionData)atomicActionList.get(0)).getPreNativeIndex();
	}

}
