/*
 * Loads the object hierarchy of the panel's device on a background thread and then shows it. The
 * tree is dumped into a DumpTreeOverlay, which is wired to the screen panel and to a new
 * PropertiesDialog stored on the panel. The progress window passed in is disposed on every path. A
 * missing web inspector ends with a message and restored controls, and a cancelled progress window
 * restores the controls and the scene. Otherwise the overlay is shown in hierarchy mode beside the
 * panel until HierarchyWindowListener undoes it.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.NoWebInspectorDetected;
import com.torlelin.device.WebViewUtils;
import com.torlelin.image.ToastLength;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.utils.MessageBundle;

import imagestudio.MainWindow;
import imagestudio.MessageDialog;
import imagestudio.Toast;

import java.awt.Point;

class HierarchyLoadThread extends Thread
{
    final HierarchyToggleListener gui;
    final MainWindow        dialog;

    HierarchyLoadThread(final HierarchyToggleListener h, final MainWindow dialog) {
        this.gui = h;
        this.dialog = dialog;
    }

    @Override
    public void run()
    {
        boolean failDump = false;
        DumpTreeOverlay overlay = null;
        try
        {
            overlay = new DumpTreeOverlay(null);

            WebViewUtils.startDump(this.gui.panel.device, overlay, this.dialog, new RepaintCallback(this));
            overlay.putListener("panel", this.gui.panel.screenPanel);
            this.gui.panel.dialog = new PropertiesDialog(this.gui.panel, overlay, this.gui.panel.device, this.gui.panel.screenPanel);
            overlay.putListener("dailog", this.gui.panel.dialog);
        }
        catch (final NoWebInspectorDetected e)
        {
            failDump = true;
            // The dialog is still built on this path, so panel.dialog is replaced even though it
            // is not shown.
            this.gui.panel.dialog = new PropertiesDialog(this.gui.panel, overlay, this.gui.panel.device, this.gui.panel.screenPanel);
        }
        catch (RuntimeException e)
        {
            // Only pre-iOS 7 devices get the toast. The controls are restored and the exception
            // propagates, because failDump stays false and the finally block does not return.
            if ((this.gui.panel.device != null) && (!this.gui.panel.device.isIos7Plus())) {
                Toast.makeToast(MessageBundle.getString("objectSpy.IOS6.NonInstrumented.notEnabled"), ToastLength.LENGTH_LONG).display();
            }
            this.gui.restoreControlsState();
            throw e;
        }
        finally
        {
            // This runs on every path, so the progress window closes whether the dump succeeded,
            // failed or threw.
            this.dialog.dispose();
            if (failDump)
            {
                new MessageDialog().showMessage(MessageBundle.getString("objectSpy.noWebinspectorDetected.message"), "Failed to open Object Spy");

                this.gui.restoreControlsState();
                return;
            }
        }

        if (this.dialog.isCancled())
        {
            this.gui.restoreControlsState();
            this.gui.panel.screenPanel.initScene();
            return;
        }

        this.gui.panel.screenPanel.setScreenView(overlay);
        this.gui.panel.screenPanel.setHierarcyMode(true);
        this.gui.panel.screenPanel.repaint();

        Point p = this.gui.panel.getLocation();

        // place the properties dialog left of the panel, or right of it when there is no room
        int x = p.x - this.gui.panel.dialog.getPreferredSize().width;
        // Example: a panel at x 100 and a dialog 300 wide give -200, so the dialog goes to 100
        // plus the panel width instead.
        if (x < 0) {
            x = p.x + this.gui.panel.getWidth();
        }

        int y = p.y;

        this.gui.panel.dialog.setLocation(x, y);
        this.gui.panel.dialog.setVisible(true);
        // The listener is added after the dialog is shown; closing the dialog clears the overlay
        // and restores the controls.
        this.gui.panel.dialog.addWindowListener(new HierarchyWindowListener(this));
    }
}
