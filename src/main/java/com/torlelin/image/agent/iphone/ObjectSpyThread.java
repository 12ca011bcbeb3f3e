/*
 * Worker thread that dumps the device's UI hierarchy for object spy mode. If dumpElements returns
 * a result, it builds a DumpTreeOverlay from dumpHierarchy and starts a WebDumpWorker on it.
 * Unless the progress dialog was cancelled, it then shows the tree on the screen panel and opens a
 * PropertiesDialog beside the window on the event thread. A null dump, a cancel or a runtime error
 * restores the toolbar and leaves spy mode.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.device.dump.DumpAllCodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.agent.appiphone.WebDumpWorker;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.utils.ReporterFacade;

import imagestudio.MainWindow;
import imagestudio.SpyProgressListener;

import java.awt.Point;

import javax.swing.SwingUtilities;

class ObjectSpyThread extends Thread {
	final MainWindow dialog;
		final ObjectSpyAction spyAction;
		
		ObjectSpyThread(ObjectSpyAction spyAction, MainWindow dialog) {
			this.spyAction = spyAction;
			this.dialog = dialog;
		}

		@Override
		public void run() {
			DumpTreeOverlay root = null;
			try {
				if( null != this.spyAction.window.device.dumpElements(-1, -1, false, true, DumpOptions.getDefaultInstance(), null)) 
				{
					root = new DumpTreeOverlay(this.spyAction.window.device.dumpHierarchy(DumpAllCodeLoc.getInstance(), new String[0]));
					final SpyProgressListener listener = new SpyProgressListener(this.spyAction.window);
					WebDumpWorker w = new WebDumpWorker(root, this.spyAction.window.device, new SpyCompleteCallback(this), root.getRoot(), listener);
					w.execute();
				} else {
					this.dialog.dispose();
					ReporterFacade.reportError("Please verify your application was build with the iOS automation framework","Spy");
				}
			} catch (final RuntimeException ex) {
				this.spyAction.resetToolbar();
				this.spyAction.window.screenPanel.setInObjectSpy(false);
				throw ex;
			} finally {
				this.dialog.dispose();
			}
			// root stays null when dumpElements returned null.
			if (root == null || this.dialog.isCancled()) {
				this.spyAction.resetToolbar();
				this.spyAction.window.screenPanel.initScene();
				this.spyAction.window.screenPanel.setInObjectSpy(false);
			} else {
				// The window, panel and dialog are Swing components: they are changed on the event thread.
				final DumpTreeOverlay tree = root;
				SwingUtilities.invokeLater(() -> {
					this.spyAction.window.screenPanel.setScreenView(tree);
					this.spyAction.window.screenPanel.setHierarcyMode(true);
					this.spyAction.window.screenPanel.repaint();
					this.spyAction.window.dialog = new PropertiesDialog(this.spyAction.window, tree, this.spyAction.window.device,
							this.spyAction.window.screenPanel);
					Point p = this.spyAction.window.getLocation();
					// Places the dialog to the left of the window, or to its right when the left
					// would go off-screen. For example, a window at x 100 with a 300-wide dialog
					// gives -200, so x becomes 100 plus the window width.
					int x = p.x - this.spyAction.window.dialog.getPreferredSize().width;
					if (x < 0) {
						x = p.x + this.spyAction.window.getWidth();
					}
					int y = p.y;
					this.spyAction.window.dialog.setLocation(x, y);
					tree.putListener("dailog", this.spyAction.window.dialog);
					tree.putListener("panel", this.spyAction.window.screenPanel);
					this.spyAction.window.dialog.setVisible(true);
					// Closing the dialog runs SpyCloseHandler, which undoes spy mode.
					this.spyAction.window.dialog.addWindowListener(new SpyCloseHandler(this));
				});
			}
		}
	}
