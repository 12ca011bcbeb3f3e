/*
 * Switches the panel's object spy on and off from its hierarchy toggle button. Turning it on locks
 * the scale, home, orientation and keyboard controls. It then queues a progress window for the
 * event thread and starts HierarchyLoadThread, which disposes that window. Turning it off closes
 * the view. restoreControlsState undoes the locking and is also called from the load thread and
 * from HierarchyWindowListener.
 */
package com.torlelin.image.agent.appiphone;

import imagestudio.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class HierarchyToggleListener implements ActionListener
{

    final IPhoneScreenPanel panel;
    
    HierarchyToggleListener(final IPhoneScreenPanel panel) {
        this.panel = panel;
    }
    
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        if (this.panel.jbKbHierarcy.isSelected()) {
            this.panel.jtbScale.setEnabled(false);
            this.panel.jbKbHome.setEnabled(false);
            // The reason text must match the one removed in restoreControlsState, or the
            // orientation control stays disabled.
            this.panel.jbKbOrientation.addDisablingReason("In Object Spy");
            this.panel.jbKbKeyboard.setEnabled(false);
            
            final MainWindow dialog = new MainWindow(this.panel, true, true);
            dialog.setTitle("Process Screen");
            dialog.setIndeterminate(true);
            dialog.setHideSceneFrames(false);
            
            SwingUtilities.invokeLater(new ProgressDialogThread(this, "Process Screen", dialog));
            
            new HierarchyLoadThread(this, dialog).start();
        }
        else
        {
            this.panel.closeHierarchyView();
            restoreControlsState();
        }
    }
    
    final void restoreControlsState()
    {
        this.panel.jbKbHierarcy.setSelected(false);
        this.panel.jtbScale.setEnabled(true);
        if (this.panel.device != null) {
            // Home is enabled for pre-iOS 7 devices or in non-instrumented mode, and disabled when
            // there is no device.
            this.panel.jbKbHome.setEnabled(!this.panel.device.isIos7Plus() || this.panel.device.isNonInstrumentedMode());
        } else {
            this.panel.jbKbHome.setEnabled(false);
        }
        this.panel.jbKbOrientation.removeDisablingReason("In Object Spy");
        this.panel.jbKbKeyboard.setEnabled(true);
    }
}
