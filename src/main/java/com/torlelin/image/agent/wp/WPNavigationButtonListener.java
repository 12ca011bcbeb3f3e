/*
 * Turns a navigation button press into a host command for the dialog's device. Escape sends
 * /json/buttons.back and Home sends /json/buttons.start. Any other keyCode does nothing. Failures
 * are logged rather than thrown, and the key field is not read.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.logging.Log4jConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

public class WPNavigationButtonListener implements ActionListener {
	private static Logger log = Log4jConfig.getLogger(WPNavigationButtonListener.class);

	int key;
	int keyCode;
	protected WPScreenDialog screenDialog;
	
	public WPNavigationButtonListener(WPScreenDialog screenDialog, int key, int keyCode) {
		this.screenDialog = screenDialog;
		this.key = key;
		this.keyCode = keyCode;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// With no device attached to the dialog there is nothing to send to.
		if (screenDialog.getDevice() == null) return;

		if (keyCode == KeyEvent.VK_ESCAPE) {
			WPGeneralMsg res = WPDeviceManager.getInstance().sendCommandToHost(screenDialog.getDevice(),
					"/json/buttons.back", null);
			if (res.isError()) {
				log.error("Go Back is not supported on current page: " + res.getStatusDescription());
			}
		} else if (keyCode == KeyEvent.VK_HOME) {
			WPGeneralMsg res = WPDeviceManager.getInstance().sendCommandToHost(screenDialog.getDevice(),
					"/json/buttons.start", null);
			if (res.isError()) {
				log.error("Go Home is not supported on current page: " + res.getStatusDescription());
			}
		}
	}
}
