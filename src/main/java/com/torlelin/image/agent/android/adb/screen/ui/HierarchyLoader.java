/*
 * Background job run on the screen's executor that dumps the view hierarchy into a
 * DumpTreeOverlay. On success it returns to the event thread to install the overlay, switch the
 * panel to hierarchy mode and open a PropertiesDialog beside the window. On cancel it restores the
 * controls and resets the scene instead.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.DumpContext;
import imagestudio.MainWindow;

import com.torlelin.device.WebViewUtils;
import com.torlelin.image.xpath.DumpTreeOverlay;

import java.awt.Point;
import javax.swing.SwingUtilities;

class HierarchyLoader implements Runnable{
	final HierarchyToggleListener toggleListener;
	final MainWindow progressDialog;
	HierarchyLoader(HierarchyToggleListener toggleListener,MainWindow progressDialog){
		this.toggleListener = toggleListener;
		this.progressDialog = progressDialog;
	}
	@Override
	public void run() {
		DumpContext context = new DumpContext(toggleListener.screen); 
		DumpTreeOverlay screenView = new DumpTreeOverlay(null);
		// If the dump fails the controls are restored and the error is passed on; the progress
		// dialog is always disposed, on the event thread after its queued show.
		try {
			// The callback repaints the screen window when the dump reports completion.
			WebViewUtils.startDump(toggleListener.screen.device, screenView, context, new RepaintOnCompleteCallback(this));
		} catch (RuntimeException e) {
			toggleListener.restoreControls();
			throw e;
		} finally {
		       SwingUtilities.invokeLater(progressDialog::dispose);
		 }
        // Cancellation is checked only after the dump call returns, and a cancelled run installs
        // no overlay.
        if (progressDialog.isCancled()) {
        	toggleListener.restoreControls();
            toggleListener.screen.screenPanel.initScene();
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
        toggleListener.screen.screenPanel.setScreenView(screenView);
        toggleListener.screen.screenPanel.setHierarcyMode(true);        
        toggleListener.screen.screenPanel.repaint();
        toggleListener.screen.dialog = new PropertiesDialog(toggleListener.screen, screenView, toggleListener.screen.device, toggleListener.screen.screenPanel);
        Point screenPos = toggleListener.screen.getLocation();
        // The dialog is placed left of the window. If that would start left of x = 0, it goes to
        // the right edge instead. Example: window at x=200 and dialog width 350 give -150, so x
        // becomes 200 plus the window width.
        int xPos = screenPos.x - toggleListener.screen.dialog.getPreferredSize().width;
        if (xPos < 0) {
            xPos = screenPos.x + toggleListener.screen.getWidth();
        }
        int yPos = screenPos.y;
        toggleListener.screen.dialog.setLocation(xPos, yPos);
        if (screenView != null) {
            screenView.putProperty("dialog", toggleListener.screen.dialog);
            screenView.putProperty("panel", toggleListener.screen.screenPanel);
        }
        toggleListener.screen.dialog.setVisible(true);
        // Closing this dialog later exits hierarchy mode through HierarchyDialogCloseListener.
        toggleListener.screen.dialog.addWindowListener(new HierarchyDialogCloseListener(HierarchyLoader.this));
        }
        });
	}	
}
