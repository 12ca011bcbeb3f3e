/*
 * Swing table that shows report rows for one device at a time. It keeps a ReportTableModel per
 * Device and swaps the active one into both the table and ManualReportManager. addModel creates
 * and activates a model, selectModel reactivates a stored one, and setNoModel falls back to a
 * shared placeholder. The constructor fixes row height and column sizes, binds Delete and Ctrl+A
 * to singleton row actions, and attaches the mouse listener that handles popups and double-clicks.
 */
package com.torlelin.image.report;

import com.torlelin.device.Device;
import imagestudio.app.ui.laf.theme.ThemeColors;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.WeakHashMap;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

public class ScreenshotTable extends imagestudio.app.widget.infra.StyledTable {
	private static final long serialVersionUID = 2593737395389659909L;
	Logger _log = Logger.getLogger(ScreenshotTable.class);
	ScreenImage selectedDeviceEventData = null;
	public static final int TABLE_ROW_HEIGHT = 48;

	/**
	 * Points at this instance so the listener can reach the table through owner.table.
	 */
	ScreenshotTable table;
	private int screenShotColumnWidth = 200;
	private int rowNumberColumnWidth = 25;

	/**
	 * Indexed by column (0 row number, 2 screenshot); 10000 leaves column 1 practically unbounded
	 * in width.
	 */
	int[] defaultColumnMaxSize = new int[] { rowNumberColumnWidth, 10000, screenShotColumnWidth  };
	int[] defaultColumnPreSize = new int[] { rowNumberColumnWidth, 200, screenShotColumnWidth };
	int[] defaultColumnMinSize = new int[] { rowNumberColumnWidth, 200, screenShotColumnWidth };
	boolean[] defaultColumnResizable = new boolean[] { false, false, false };
	/**
	 * Shared placeholder with a null device, installed whenever no device is active; the
	 * constructor sets it so columns exist before they are sized.
	 */
	static ReportTableModel dummyModel = new ReportTableModel(null);

	JPopupMenu popupMenu;
	JMenuItem deleteRows;
	JMenuItem saveScreenshot;
	JMenuItem copyScreenshot;
	JMenuItem addRows;

	/**
	 * Weak keys let an entry disappear once its Device is no longer strongly referenced elsewhere,
	 * so lookups can return null.
	 */
	WeakHashMap<Device, ReportTableModel> modelsByDevice;

	public ScreenshotTable() {
		table = this;
		// Standard Swing client property: an open cell edit is stopped when the table loses focus.
		table.putClientProperty("terminateEditOnFocusLost", true);
		table.setRowHeight(TABLE_ROW_HEIGHT);
		table.setBackground(ThemeColors.tableBackground);

		modelsByDevice = new WeakHashMap<Device, ReportTableModel>();

		this.setModel(dummyModel);
		this.getTableHeader().setReorderingAllowed(false);

		// Only columns 0 and 1 take sizes from the arrays below; column 2's entries are not read
		// in this loop.
		TableColumnModel tcm = this.getColumnModel();
		for (int columnNumber = 0; columnNumber <= 1; columnNumber++) {
			tcm.getColumn(columnNumber).setPreferredWidth(defaultColumnPreSize[columnNumber]);
			tcm.getColumn(columnNumber).setMaxWidth(defaultColumnMaxSize[columnNumber]);
			tcm.getColumn(columnNumber).setMinWidth(defaultColumnMinSize[columnNumber]);
			tcm.getColumn(columnNumber).setResizable(defaultColumnResizable[columnNumber]);
		}

		DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
		centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		tcm.getColumn(0).setCellRenderer(centerRenderer);
		this.addMouseListener(new ScreenshotTableMouseListener(this));

		KeyStroke deleteRowsk = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
		// The input map links the key to the action name and the action map links that name to the
		// shared instance; both entries are needed for the key to fire.
		getInputMap().put(deleteRowsk, DeleteReportRowsAction.getInstance().getName());
		getActionMap().put(DeleteReportRowsAction.getInstance().getName(), DeleteReportRowsAction.getInstance());

		KeyStroke addRowsk = KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
		getInputMap().put(addRowsk, AddRowAboveAction.getInstance().getName());
		getActionMap().put(AddRowAboveAction.getInstance().getName(), AddRowAboveAction.getInstance());
		

	}

	public int getScreenShotColumnWidth() {
		return screenShotColumnWidth;
	}

	/**
	 * After the early return colIndex is never negative, so both branches give String.valueOf of
	 * the cell, which yields "null" for an empty cell.
	 */
	@Override
	public String getToolTipText(MouseEvent e) {
		String tip = null;
		Point p = e.getPoint();
		int rowIndex = rowAtPoint(p);
		int colIndex = columnAtPoint(p);

		if (colIndex < 0 || rowIndex < 0) {
			return super.getToolTipText(e);
		}

		if (colIndex == 0){
			tip = String.valueOf(getValueAt(rowIndex, colIndex));
		} else

		if (colIndex >= 0) {
			tip = String.valueOf(getValueAt(rowIndex, colIndex));
		} else {
			tip = super.getToolTipText(e);
		}

		return tip;
	}

	/**
	 * The manager is told first, then the table takes the model, then restructureTable runs
	 * against the model now installed.
	 */
	private void changeToModel(ReportTableModel model) {
		ManualReportManager.getInstance().setTableModel(model);
		setModel(model);
		model.restructureTable();
	}

	/**
	 * put replaces any model already stored for the same device, so the old rows are dropped from
	 * the map.
	 */
	public ReportTableModel addModel(Device device) {
		ReportTableModel model = new ReportTableModel(device);
		model.setDeviceSerialNumber(device.getDeviceInfo().getSerialNumber());
		modelsByDevice.put(device, model);
		changeToModel(model);
		return model;
	}

	/**
	 * For an unknown device only an error is logged and the current model stays shown.
	 */
	public void selectModel(Device device) {
		ReportTableModel model = modelsByDevice.get(device);
		if (model == null) {
			_log.error("The device " + device + " has no appropriate table model.");
		} else {
			changeToModel(model);
			getReporterModel().refreshModelButtons();
		}
	}

	/**
	 * Only forgets the mapping; if this device's model is on screen it stays there until
	 * setNoModel or another select.
	 */
	public void removeModel(Device device) {
		modelsByDevice.remove(device);
	}

	/**
	 * Unlike changeToModel, this does not call restructureTable on the placeholder.
	 */
	public void setNoModel() {
		ManualReportManager.getInstance().setTableModel(dummyModel);
		setModel(dummyModel);
	}

	/**
	 * Cast holds as long as every model set on this table is a ReportTableModel, as all of this
	 * class's setters do.
	 */
	ReportTableModel getReporterModel() {
		return (ReportTableModel) getModel();
	}

}
