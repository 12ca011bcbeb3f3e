/*
 * Switches the screen dialog in and out of hierarchy view. Selecting the toggle disables controls,
 * shows a progress dialog and starts HierarchyLoader. Deselecting it closes the view and restores
 * the controls. restoreControls is also reached from HierarchyWindowListener when the view window
 * closes.
 */
package com.torlelin.image.agent.wp;

import imagestudio.MainWindow;
import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class HierarchyToggleListener implements ActionListener
{
  final WPScreenDialog dialog;

  HierarchyToggleListener(WPScreenDialog dialog)
  {
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e)
  {
    ActionTracker.externalActionPerformed("Hierarchy change", this);
    if (this.dialog.jbKbHierarcy.isSelected())
    {
      this.dialog.jtbScale.setEnabled(false);
      this.dialog.jbKbBack.setEnabled(false);
      this.dialog.jbKbHome.setEnabled(false);
      // Orientation uses a named disabling reason rather than setEnabled, and restoreControls
      // removes the same "In Object Spy" string.
      this.dialog.jbKbOrientation.addDisablingReason("In Object Spy");
      this.dialog.jbKbKeyboard.setEnabled(false);

      MainWindow progressDialog = new MainWindow(this.dialog, true, true);
      progressDialog.setTitle("Process Screen");
      progressDialog.setIndeterminate(true);
      progressDialog.setHideSceneFrames(false);
      // ProgressDialogShower is passed as a Runnable and run on the event thread rather than
      // started as a thread. Queuing it lets this handler return and the loader start before the
      // dialog appears.
      SwingUtilities.invokeLater(new ProgressDialogShower(this, "Process Screen", progressDialog));
      new HierarchyLoader(this, progressDialog).start();
    }
    else
    {
      this.dialog.closeHierarchyView();
      restoreControls();
    }
  }

  final void restoreControls()
  {
    this.dialog.jtbScale.setEnabled(true);
    // Also clears the toggle, so callers other than the toggle itself, such as a window close,
    // leave the button state consistent.
    this.dialog.jbKbHierarcy.setSelected(false);
    this.dialog.jbKbBack.setEnabled(true);
    this.dialog.jbKbHome.setEnabled(true);
    this.dialog.jbKbOrientation.removeDisablingReason("In Object Spy");
    this.dialog.jbKbKeyboard.setEnabled(true);
  }
}
