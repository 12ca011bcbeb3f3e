/*
 * Handles the hierarchy toggle button. When selected, it disables the conflicting controls, builds
 * an indeterminate progress dialog, queues its display and submits HierarchyLoader to the screen's
 * executor. When deselected, it closes the hierarchy view and restores controls. restoreControls
 * reverses every disable and also clears the toggle, so the loader and close listener can call it
 * after a failure, cancel or dialog close.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.MainWindow;
import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class HierarchyToggleListener implements ActionListener{
	final AbstractDeviceScreen screen;
	HierarchyToggleListener(AbstractDeviceScreen screen){
		this.screen = screen;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("New Hierarchy", this);    
        if (screen.jbKbHierarcy.isSelected()) {
        	screen.jtbScale.setEnabled(false);
        	screen.jbKbHome.setEnabled(false);
            screen.jbKbBack.setEnabled(false);
            // Orientation is blocked by a reason string instead of setEnabled. restoreControls
            // must remove the same string.
            screen.jbKbOrientation.addDisablingReason("In Object Spy");
            screen.jbKbMenu.setEnabled(false);
            screen.jbKbKeyboard.setEnabled(false);
		     
            MainWindow progressDialog = new MainWindow(screen, true, true);
            progressDialog.setTitle("Process Screen");
            progressDialog.setHideSceneFrames(false);
            progressDialog.setIndeterminate(true);
            // The show is queued before the loader starts, so the dispose that the loader queues
            // later runs after it.
            SwingUtilities.invokeLater(new HierarchyProgressThread(this, "Process Screen", progressDialog));
            screen.executorsService.execute(new HierarchyLoader(this, progressDialog));
        } else {
        	screen.closeHierarchyView();
        	restoreControls();
        }
	}	
	final void restoreControls() {
		// Clearing the toggle keeps the button in step when the view ends through a failure, a
		// cancel or a dialog close.
		screen.jbKbHierarcy.setSelected(false);
		screen.jtbScale.setEnabled(true);
		screen.jbKbHome.setEnabled(true);
		screen.jbKbBack.setEnabled(true);
        screen.jbKbOrientation.removeDisablingReason("In Object Spy");
        screen.jbKbMenu.setEnabled(true);
        screen.jbKbKeyboard.setEnabled(true);
	}	
	
}
