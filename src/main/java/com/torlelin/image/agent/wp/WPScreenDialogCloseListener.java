package com.torlelin.image.agent.wp;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * When the screen dialog window closes, it clears jbKbLandscapeEnabler and then closes the device
 * and disposes the dialog, each only if present.
 */
class WPScreenDialogCloseListener extends WindowAdapter {
	final WPScreenDialog screenDialog;

	WPScreenDialogCloseListener(WPScreenDialog screenDialog) {
		this.screenDialog = screenDialog;
	}
	
	@Override
	public void windowClosed(WindowEvent event) {
		this.screenDialog.jbKbLandscapeEnabler.set(null);
		if (this.screenDialog.device != null) this.screenDialog.device.close();
		if (this.screenDialog.dialog != null) this.screenDialog.dialog.dispose();
	}
}
