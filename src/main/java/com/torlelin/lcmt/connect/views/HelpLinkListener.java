package com.torlelin.lcmt.connect.views;

import com.torlelin.utils.ReporterFacade;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

/**
 * Opens the form's help page in the browser.
 */
class HelpLinkListener implements ActionListener {
	final String url;

	HelpLinkListener(FormPanel owner, String url) {
		this.url = url;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception ex) {
			ReporterFacade.reportError("Cannot open " + url + ": " + ex.getMessage(), "Help");
		}
	}
}
