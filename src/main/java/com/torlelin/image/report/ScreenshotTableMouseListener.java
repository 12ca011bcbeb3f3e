/*
 * Mouse handler for the screenshot table. A release clears the remembered image and, on the
 * platform popup trigger with rows selected, builds a fresh context menu with delete, add, save
 * and copy items tied to the lead row's first image. A double-click with column 2 selected opens
 * that image in an ImageViewerDialog, or opens its video file with the desktop's default
 * application, refusing once 20 step windows are already visible. Row data always comes from the
 * table's current ReportTableModel through the lead selection index.
 */
package com.torlelin.image.report;

import com.torlelin.device.DeviceManager;
import com.torlelin.utils.ReporterFacade;

import imagestudio.scriptbuilder.CopyImageAction;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class ScreenshotTableMouseListener extends MouseAdapter {
	final ScreenshotTable owner;

	ScreenshotTableMouseListener(ScreenshotTable screenshotTable) {
		owner = screenshotTable;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Cleared before showPopup so a stale image from an earlier popup is never reused.
		owner.selectedDeviceEventData = null;
		showPopup(e);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Uses the selected column, not the column under the pointer.
		int col = owner.table.getSelectedColumn();
		final DeviceRow rowData = getLeadRowData();

		if (e.getClickCount() == 2 && rowData != null && col == 2 && !rowData.devices.isEmpty()) {
			// Only the first ScreenImage in the row's map is opened.
			ScreenImage deviceEventData = rowData.devices.values().iterator().next();
			try {

				ImageViewerDialog panel2 = deviceEventData.getPanel();

				// An already visible window is raised instead of opening a second one.
				if (panel2 != null && panel2.isVisible()) {
					owner._log.debug("Sending step window to front.");
					panel2.toFront();
					return;
				}

				// Limit the number of step windows open at the same time
				int numOfOpenedWindows = 0;
				// Counts visible windows over every row of the current model only; the twentieth
				// found refuses the request, so 20 open windows block a new one.
				for (DeviceRow rd : owner.table.getReporterModel().getRowsData()) {
					for (ScreenImage d : rd.devices.values()) {
						if (d != null && d.getPanel() != null && d.getPanel().isVisible()) {
							numOfOpenedWindows++;
							if (numOfOpenedWindows >= 20) {
								owner._log.debug("Too many step windows are opened. request denied.");
								ReporterFacade.reportError("Too many step windows are opened.\nPlease close other windows and try again.", "Openning window denied");
								return;
							}
						}
					}
				}

				
				try {
					// A failed render is logged and the window still opens.
					deviceEventData.renderDefault();
				} catch (Exception e1) {
					owner._log.error("Image not available for this step");
				}

			
				owner._log.debug("Openning step window.");

				if (deviceEventData.videoPath == null) {
					ImageViewerDialog panel = new ImageViewerDialog(rowData.eventId, DeviceManager.getInstance().findDevice(owner.getReporterModel().deviceSerialNumber));
					// The panel returned by setPanel is the one positioned and shown; null
					// location centres it on screen.
					panel2 = deviceEventData.setPanel(panel);
					panel2.setLocationRelativeTo(null);
					panel2.setVisible(true);
				} else {
					// With a video path, the file is handed to the desktop instead of opening a
					// viewer.
					openFileLocation(deviceEventData.videoPath);
				}
			} catch (Exception e1) {
				owner._log.error(e1);
			}

		}

	}

	// Opens the file with the desktop's default application
	private void openFileLocation(String videoPath) {
		// When Desktop or its OPEN action is unsupported, nothing happens and nothing is logged.
		Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
		if (desktop != null && desktop.isSupported(Desktop.Action.OPEN)) {
			try {
				File directory = new File(videoPath);
				desktop.open(directory);

			} catch (Exception e) {
				owner._log.error(e);
			}
		}
	}

	private void showPopup(MouseEvent e) {
		// Only on the platform popup trigger, and only with at least one row selected.
		if (e.isPopupTrigger() && owner.getSelectedRows().length > 0) {
			DeviceRow rowData = getLeadRowData();
			if (rowData.devices.values().isEmpty()) {
				owner.selectedDeviceEventData = null;
			} else {
				owner.selectedDeviceEventData = rowData.devices.values().iterator().next();
			}

			// A new menu and items are built on each popup and stored on the table, replacing the
			// previous ones.
			owner.popupMenu = new JPopupMenu();

			owner.popupMenu.setName("popupMenu");
			

			owner.deleteRows = new JMenuItem();
			owner.deleteRows.setName("deleteRows");
			// The shared delete action is re-enabled every time the menu is built.
			DeleteReportRowsAction.getInstance().setEnabled(true);
			owner.deleteRows.setAction(DeleteReportRowsAction.getInstance());
			owner.popupMenu.add(owner.deleteRows);

			owner.addRows = new JMenuItem();
			owner.addRows.setName("addRows");
			owner.addRows.setAction(AddRowAboveAction.getInstance());
			owner.popupMenu.add(owner.addRows);
			
			owner.saveScreenshot = new JMenuItem();
			owner.saveScreenshot.setName("saveScreenshot");
			owner.saveScreenshot.setAction(SaveScreenshotAction.getInstance());
			// The save action is given this row's image; with no image only this menu item is
			// disabled, not the shared action.
			if (owner.selectedDeviceEventData != null) {
				SaveScreenshotAction.getInstance().setDeviceEventData(owner.selectedDeviceEventData);
				SaveScreenshotAction.getInstance().setEnabled(owner.selectedDeviceEventData != null);
			} else {
				owner.saveScreenshot.setEnabled(false);
			}

			owner.copyScreenshot = new JMenuItem();
			owner.copyScreenshot.setName("copyScreenshot");
			if (owner.selectedDeviceEventData != null) {
				// The image is rendered now, when the menu is built, not when Copy is chosen.
				owner.copyScreenshot.setAction(new CopyImageAction(owner.selectedDeviceEventData.renderDefault()));
			}
			owner.copyScreenshot.setEnabled(owner.selectedDeviceEventData != null);

			owner.popupMenu.add(owner.saveScreenshot);
			owner.popupMenu.add(owner.copyScreenshot);

			owner.popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
		
	}

	/**
	 * Returns null if there is no lead selection.
	 */
	DeviceRow getLeadRowData() {
		// The lead index is used directly as a row index into the model's row list.
		int row = owner.table.getSelectionModel().getLeadSelectionIndex();
		if (row < 0) {
			return null;
		}
		return owner.getReporterModel().getRowsData().get(row);
	}

}
