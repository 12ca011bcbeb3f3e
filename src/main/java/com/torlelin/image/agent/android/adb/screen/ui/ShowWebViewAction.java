/*
 * Menu action that opens the HTML of the web view at index in the desktop browser. It shows an
 * indeterminate progress window and starts a HybridContentExtractor, which closes the window when
 * it finishes.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.MainWindow;
import imagestudio.actions.ActionTracker;
import imagestudio.app.controller.ApplicationController;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

class ShowWebViewAction extends AbstractAction {

	final DeviceScreenPanel panel;
	final int index;

	ShowWebViewAction(DeviceScreenPanel panel, int index) {
		super();
		this.panel = panel;
		this.index = index;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The label counts from one, so index 0 is logged as "Show WebView1 In Browser".
		ActionTracker.externalActionPerformed("Show WebView" + (index + 1) + " In Browser", this);
		final MainWindow progress = new MainWindow(
				ApplicationController.getInstance().getFrame(), true, true);
		progress.setTitle("Extracting HTML Page ... ");
		progress.setIndeterminate(true);
		// The window is shown through invokeLater, so the extractor is started before it appears.
		SwingUtilities.invokeLater(new ShowProgressRunnable(this, progress));
		new HybridContentExtractor(panel, index, progress).execute();
	}
	
}
