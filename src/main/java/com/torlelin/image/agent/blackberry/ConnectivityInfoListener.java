/*
 * Handles the Connectivity Information link: records the click and opens the online help topic on
 * connecting a BlackBerry device, while the dialog stays open.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.imagestudio.model.ProjectModel;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConnectivityInfoListener implements ActionListener {
	final AddDeviceDialog dialog;
	
	ConnectivityInfoListener(AddDeviceDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("Connectivity Information", this);
		ProjectModel.getInstance().openOnlineHelp("Connecting A Blackberry Device", "SA");
	}
}
