/*
 * Switches the configuration dialog to whichever of its basic or advanced field sets is not
 * showing, then resizes it.
 */
package com.torlelin.image.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import imagestudio.actions.ActionTracker;

class AdvancedActionListener implements ActionListener {
	final ConfigurationDialog dialog;
	AdvancedActionListener(ConfigurationDialog dialog){
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("Advanced", AdvancedActionListener.this);
		if (dialog.isAdvancedVisibility){
			dialog.setBasicVisibility();
		} else {
			dialog.setAdvancedVisibility();
		}
		// Resizes the window because the set of visible rows just changed.
		dialog.pack();
	}
}
