package com.torlelin.image.agent.wp;

import com.torlelin.device.Orientation;
import com.torlelin.device.wp.messages.WPGeneralMsg;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Turns the device of the screen window from portrait to landscape and back, when the orientation
 * button is enabled, and reports a device error.
 */
class OrientationClickListener extends MouseAdapter {

	final WPScreenDialog dialog;

	OrientationClickListener(WPScreenDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		if (!dialog.jbKbOrientation.isEnabled() || dialog.getDevice() == null) {
			return;
		}
		WPDeviceManager manager = WPDeviceManager.getInstance();
		Orientation next = manager.getOrientation(dialog.getDevice()) == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
		WPGeneralMsg msg = manager.setOrientation(dialog.getDevice(), next);
		dialog.processOutputMessage(msg);
	}
}
