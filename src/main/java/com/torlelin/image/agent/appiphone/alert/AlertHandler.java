package com.torlelin.image.agent.appiphone.alert;

import com.torlelin.device.AlertHandling;

/**
 * Allow to: 
 * - Keep the current system handling action
 * - Set the system handling action - dismiss/accept/custom
 * - Validate setting of the handling action  
 *
 */
public class AlertHandler implements AlertHandling{
	
	/**
	 * Starts at NONE; a functional action can only be set from NONE, so changing between DISMISS,
	 * ACCEPT and CUSTOM needs a reset to NONE first.
	 */
	private AlertHandlingAction handlingAction = AlertHandlingAction.NONE;

	/**
	 * Set the provided action as the system handling action
	 * @param handlingAction
	 * 				the action to set as the system alert handling action
	 * @throws IllegalStateException
	 * 				if {@link #isHandlingActionAllowed(AlertHandlingAction)} rejects the provided handling action
	 */
	public void setHandlingAction(AlertHandlingAction handlingAction){
		// A null action is rejected here, so setting null throws IllegalStateException.
		if(!isHandlingActionAllowed(handlingAction))
			throw new IllegalStateException("Illegal alert handling action change. Current handling action is: " + this.handlingAction + " Trying to change handling action to: " + handlingAction);
		
		this.handlingAction = handlingAction;
	}
	
	/**
	 * Validate the action can be set
	 * <code>None</code> is always allowed.
	 * One of the functional handling actions - dismiss/accept/custom - is only allowed
	 * if the current handling action is <code>None</code>, which is the initial state.
	 * @param handlingAction
	 * 				the action to validate
	 * @return <code>true</code> if the handling action can be set to the alert handling system
	 */
	public boolean isHandlingActionAllowed(AlertHandlingAction handlingAction){
		if(null == handlingAction)
			return false;
		
		switch (handlingAction) {
		case DISMISS:
		case ACCEPT:
		case CUSTOM:
			// For example, ACCEPT after DISMISS is refused, but ACCEPT after NONE is allowed.
			return (this.handlingAction == AlertHandlingAction.NONE);
		case NONE:
			return true;
		default:
			// Covers enum constants added later, which are refused until listed.
			return false;
		}
	}
}
