/*
 * Switches object spy mode on and off from the window's spy toggle. Turning it on disables three
 * buttons, marks the panel as spying, shows a progress dialog and starts ObjectSpyThread.
 * resetToolbar undoes the button changes for the thread and the close handler.
 */
package com.torlelin.image.agent.iphone;

import imagestudio.MainWindow;
import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ObjectSpyAction implements ActionListener {
    final IPhoneScreenWindow window;
    
    ObjectSpyAction(IPhoneScreenWindow window) {
	this.window = window;
    }
    
    @Override
    public void actionPerformed(ActionEvent ex) {
	ActionTracker.externalActionPerformed("Object Spy", this);
	// By the time the listener runs, the toggle already holds its new state, so selected means spy
	// was just switched on.
	if (window.jbKbHierarcy.isSelected()) {
            window.jbKbHome.setEnabled(false);
            window.jbKbKeyboard.setEnabled(false);
            window.jbKbOrientation.setEnabled(false);
            window.screenPanel.setInObjectSpy(true);
            String title = "Process Screen";
            MainWindow d = new MainWindow(window, true, true);
            d.setTitle(title);
            d.setIndeterminate(true);
            d.setHideSceneFrames(false);
            Thread t = new ProcessScreenThread(this, title, d);
            // ProcessScreenThread is used only as a Runnable: invokeLater runs it on the event
            // thread to show the dialog, and it is never started as a thread.
            SwingUtilities.invokeLater(t);
            t = new ObjectSpyThread(this, d);
            t.start();
        } else {
            window.closeHierarchyView();
            window.screenPanel.setInObjectSpy(false);
        }
    }
    
    final void resetToolbar() {
	window.jbKbHierarcy.setSelected(false);
	window.jbKbHome.setEnabled(true);
	window.jbKbOrientation.setEnabled(true);
	window.jbKbKeyboard.setEnabled(true);
    }
}
