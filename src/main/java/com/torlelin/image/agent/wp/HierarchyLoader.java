/*
 * Runs on its own thread to load a device's UI hierarchy and show it. It dumps the tree, makes an
 * overlay of it the screen panel's view in hierarchy mode, and opens a properties dialog beside
 * the owning dialog. The dialog and the panel are both registered with the overlay. Loading of the
 * found elements is handed to a second thread, and the progress window is disposed whether loading
 * succeeds or fails.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.dump.UiNode;
import com.torlelin.dumpsupport.UnusedCodeLocation;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.xpath.DumpTreeOverlay;

import imagestudio.MainWindow;

import java.awt.Point;
import java.util.List;

import javax.swing.SwingUtilities;

class HierarchyLoader extends java.lang.Thread
{
  /**
   * Window that is disposed once this loader finishes, on success or failure.
   */
  final MainWindow progressDialog;
  final HierarchyToggleListener listener;

  HierarchyLoader(HierarchyToggleListener listener, MainWindow mainwindow)
  {
    this.listener = listener;
    this.progressDialog = mainwindow;
  }

  public void run()
  {
    Object localObject = null;
    try
    {
      UiNode root = this.listener.dialog.device.dumpHierarchy(UnusedCodeLocation.getInstance(), new String[0]);
      // The elements found in the dumped tree are passed later to the web dump loader.
      List elements = this.listener.dialog.device.findElements(root);
      DumpTreeOverlay overlay = new DumpTreeOverlay(root);
      this.listener.dialog.screenPanel.setScreenView(overlay);
      this.listener.dialog.screenPanel.setHierarcyMode(true);
      this.listener.dialog.screenPanel.repaint();
      this.listener.dialog.dialog = new PropertiesDialog(this.listener.dialog, overlay, this.listener.dialog.device, this.listener.dialog.screenPanel);

      overlay.putListener("dailog", this.listener.dialog.dialog);
      overlay.putListener("panel", this.listener.dialog.screenPanel);
      Point location = this.listener.dialog.getLocation();
      // Aligns the properties dialog's right edge with the owner's left edge. For example, an
      // owner at x=100 with a 300-wide dialog gives -200, so the dialog goes against the owner's
      // right edge instead.
      int x = location.x - this.listener.dialog.dialog.getPreferredSize().width;
      if (x < 0)
      {
        x = location.x + this.listener.dialog.getWidth();
      }
      int y = location.y;
      this.listener.dialog.dialog.setLocation(x, y);
      this.listener.dialog.dialog.setVisible(true);
      this.listener.dialog.dialog.addWindowListener(new HierarchyWindowListener(this));

      // The remaining loading goes on in another thread with the same overlay, so this run can
      // return and the progress window is closed.
      new WebDumpLoader(this, elements, overlay).start();
    }
    catch (Exception e)
    {
      // On any failure the error is logged and the listener restores its controls.
      WPScreenDialog.log.error(e);
      this.listener.restoreControls();
    }
    finally
    {
      // Disposed on the event thread, after the show queued there before this loader started.
      SwingUtilities.invokeLater(this.progressDialog::dispose);
    }
  }
}
