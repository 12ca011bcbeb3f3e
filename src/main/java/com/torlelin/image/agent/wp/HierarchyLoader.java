package com.torlelin.image.agent.wp;

import com.torlelin.device.dump.UiNode;
import com.torlelin.dumpsupport.UnusedCodeLocation;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.xpath.DumpTreeOverlay;

import imagestudio.MainWindow;

import java.awt.Point;
import java.util.List;

class HierarchyLoader extends java.lang.Thread
{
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
      UiNode localUiNode = this.listener.dialog.device.dumpHierarchy(UnusedCodeLocation.getInstance(), new String[0]);
      List localList = this.listener.dialog.device.findElements(localUiNode);
      DumpTreeOverlay localDumpTreeOverlay = new DumpTreeOverlay(localUiNode);
      this.listener.dialog.screenPanel.setScreenView(localDumpTreeOverlay);
      this.listener.dialog.screenPanel.setHierarcyMode(true);
      this.listener.dialog.screenPanel.repaint();
      this.listener.dialog.dialog = new PropertiesDialog(this.listener.dialog, localDumpTreeOverlay, this.listener.dialog.device, this.listener.dialog.screenPanel);

      localDumpTreeOverlay.putListener("dailog", this.listener.dialog.dialog);
      localDumpTreeOverlay.putListener("panel", this.listener.dialog.screenPanel);
      Point localPoint1 = this.listener.dialog.getLocation();
      int i = localPoint1.x - this.listener.dialog.dialog.getPreferredSize().width;
      if (i < 0)
      {
        i = localPoint1.x + this.listener.dialog.getWidth();
      }
      int j = localPoint1.y;
      this.listener.dialog.dialog.setLocation(i, j);
      this.listener.dialog.dialog.setVisible(true);
      this.listener.dialog.dialog.addWindowListener(new HierarchyWindowListener(this));

      new WebDumpLoader(this, localList, localDumpTreeOverlay).start();
    }
    catch (Exception localException)
    {
      WPScreenDialog.log.error(localException);
      this.listener.restoreControls();
    }
    finally
    {
      this.progressDialog.dispose();
    }
  }
}
