/*
 * Signals that a screen frame arrived by setting element 0 of an array shared with its creator; it
 * never resets the flag.
 */
package com.torlelin.image.agent;

import com.torlelin.device.screen.ScreenCaptureListener;
import com.torlelin.device.screen.ScreenFrame;

class ScreenDataListener implements ScreenCaptureListener {

	final boolean[] flags;
	final Controller controller;
	ScreenDataListener(Controller txer, boolean[] flags){
		this.controller = txer;
		this.flags = flags;
	}
	
	public void handleNewScreenData(ScreenFrame data) {
		flags[0] = true;
	}
}
