/*
 * On a filter type selection, records the action with ActionTracker and then has the owning
 * PropertiesDialog reload through loadXpath.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listening on filter type change
 *
 */
class FilterTypeActionListener implements ActionListener{
	final FilterTypeComboBox combo;
	FilterTypeActionListener(FilterTypeComboBox combo){
		this.combo = combo;
	}
	@Override
	public void actionPerformed(ActionEvent ae) {
		ActionTracker.externalActionPerformed("Filter Type Value", this);
		combo.dialog.loadXpath();
	}
}
