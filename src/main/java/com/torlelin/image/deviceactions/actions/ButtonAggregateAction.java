/*
 * Groups button down and up events for one hardware key into a click, long click or multi-click,
 * taking the key from the first event.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.HardwareKey;

import java.util.ArrayList;

public class ButtonAggregateAction extends AggregatedAction implements ButtonHolder {

	private static final long serialVersionUID = -664879743136605895L;
	HardwareKey button = null;
	
	public ButtonAggregateAction(ArrayList<AtomicAction> atomicActionList) {
		super(atomicActionList);
		button = ((ButtonEventAction) atomicActionList.get(0)).getButton();
		// More than two events count as a multi-click; otherwise a press lasting over 700 ms, such
		// as 800 ms, is a long click.
		if (atomicActionList.size() > 2) {
			type = ActionType.ButtonMultiClick;
		} else if (getActionDurationInMilis() > 700) {
			type = ActionType.LongButtonClick;
		} else type = ActionType.ButtonClick;
	}
	
	/**
	 * Each click is a down and up pair, so six events give three clicks, and an odd count rounds
	 * down.
	 */
	public int getClickCount() {
		return atomicActionList.size() / 2;
	}

	@Override
	public HardwareKey getButton() {
		return button;
	}

	@Override
	public void setButton(HardwareKey button) {
		this.button = button;
	}

	@Override
	public boolean internalExecute() {
		// Any other type, which the constructor never assigns, throws an InternalException.
		switch (type) {
		case ButtonClick:
			return getDeviceForExecution().canHandle(button);
		case ButtonMultiClick:
				return getDeviceForExecution().canHandleAll(this.button);
		case LongButtonClick:
			return getDeviceForExecution().canRecord(button);
		default:
			throw new com.torlelin.image.agent.InternalException(null,
					"Invalid type Argument: " + type, InternalException.INTERNAL_ERROR);
		}
	}
}
