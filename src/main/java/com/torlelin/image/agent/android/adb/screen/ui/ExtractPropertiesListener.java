/*
 * Logs the action, builds an ExtractionScene from the device screen panel and runs an
 * ElementExtractor over it, synchronously on the thread that delivered the event.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.ElementExtractor;
import com.torlelin.image.ExtractionScene;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExtractPropertiesListener implements ActionListener {

	final DeviceScreenPanel panel;

	ExtractPropertiesListener(DeviceScreenPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("Extract Properties Element", this);
		// A new scene is built on every click from the panel as it is at that moment.
		ElementExtractor ee = new ElementExtractor(new ExtractionScene(panel));
		ee.extract();
	}
	
}
