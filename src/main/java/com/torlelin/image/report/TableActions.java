/*
 * Builds the manual report panel: a toolbar above a vertically scrolling ScreenshotTable, with
 * follow-the-end scrolling and Ctrl+Z and Ctrl+Y bindings. Construction does nothing beyond field
 * setup unless the manual reporting license feature is active. deviceAdded lets the table create a
 * model for a new device and makes it the manager's current table model.
 */
package com.torlelin.image.report;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

import com.torlelin.device.Device;
import com.torlelin.licenseutil.FeatureLicenseManager;
import com.torlelin.licenseutil.LicenseFeature;

public class TableActions extends JPanel {

	private static final long serialVersionUID = 3687523758626591139L;

	ScreenshotTable table = new ScreenshotTable();
	public ScreenshotTable getTable() {
		return table;
	}

	private ReportToolBar toolbar=new ReportToolBar();
	private JScrollPane scrollPane;

	public ReportToolBar getToolBar() {
		return toolbar;
	}

	public JScrollPane getScrollPane(){
		return this.scrollPane;
	}
	
	public TableActions() {
		// Without the feature the panel has no layout, children or key bindings, and scrollPane
		// stays null, so getScrollPane returns null.
		if (!FeatureLicenseManager.getInstance().getActiveFeatureIds().contains(LicenseFeature.MANUAL_REPORTING)) {
			return;
		}
		
		this.setLayout(new BorderLayout());
		this.setOpaque(false);

		this.add(toolbar, BorderLayout.NORTH);

       
		scrollPane = new JScrollPane(table,ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
		    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		scrollPane.getVerticalScrollBar().addAdjustmentListener(new ScrollAdjustmentListener(this));
		table.setFillsViewportHeight(true);
		// Columns keep their set widths, and with no horizontal bar any width beyond the viewport
		// cannot be scrolled to.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
        this.add(scrollPane, BorderLayout.CENTER);

		// Handle Ctrl+Z
		this.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("control Z"), "UndoAction");
		this.getActionMap().put("UndoAction", new AddRowsAction(this,"UndoAction","UndoAction"));
		

		// Handle Ctrl+Y
		this.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("control Y"), "RedoAction");
		this.getActionMap().put("RedoAction", new DeleteRowsAction(this,"RedoAction","RedoAction"));
		
	}

	public void deviceAdded(Device device) {
		ReportTableModel addModel = this.table.addModel(device);
		ManualReportManager.getInstance().setTableModel(addModel);
	}

	
}
