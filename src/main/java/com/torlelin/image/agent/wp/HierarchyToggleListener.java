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

  public void actionPerformed(ActionEvent paramActionEvent)
  {
    ActionTracker.externalActionPerformed("Hierarchy change", this);
    if (this.dialog.jbKbHierarcy.isSelected())
    {
      this.dialog.jtbScale.setEnabled(false);
      this.dialog.jbKbBack.setEnabled(false);
      this.dialog.jbKbHome.setEnabled(false);
      this.dialog.jbKbOrientation.addDisablingReason("In Object Spy");
      this.dialog.jbKbKeyboard.setEnabled(false);

      MainWindow localMainWindow = new MainWindow(this.dialog, true, true);
      localMainWindow.setTitle("Process Screen");
      localMainWindow.setIndeterminate(true);
      localMainWindow.setHideSceneFrames(false);
      SwingUtilities.invokeLater(new ProgressDialogShower(this, "Process Screen", localMainWindow));
      new HierarchyLoader(this, localMainWindow).start();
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
    this.dialog.jbKbHierarcy.setSelected(false);
    this.dialog.jbKbBack.setEnabled(true);
    this.dialog.jbKbHome.setEnabled(true);
    this.dialog.jbKbOrientation.removeDisablingReason("In Object Spy");
    this.dialog.jbKbKeyboard.setEnabled(true);
  }
}
