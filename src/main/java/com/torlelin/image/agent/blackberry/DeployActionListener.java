/*
 * Deploys the agent to the device selected in the add-device dialog, reading its combo and
 * password field directly, and reports the outcome to the user while the dialog stays open.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.utils.ReporterFacade;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeployActionListener implements ActionListener {
	final AddDeviceDialog dialog;
	
	DeployActionListener(AddDeviceDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("Deploy Agent", this);
		try {
			String pin = dialog.deviceListCombo.getSelectedItem().toString();
			// An entry shaped like "abc123:name" is cut to the part before the first colon, giving
			// "abc123".
			if(pin.contains(":")){
				pin = pin.split(":")[0];
			}
			String password = dialog.passwordField.getText();			
			BlackBerryDeployer.getInstance().deployAgent(pin ,5 ,password);
			ReporterFacade.logInfo("Please launch the agent", "BlackBerry Connect");
		} catch (Exception exc) {
			// Any exception, including a null selection, is logged and reported as a failure to
			// identify the device.
			ErrorReporter.getInstance().logException(exc);
			ReporterFacade.reportError("Failed to identify the device","BlackBerry Connect");
		}
	}
}
