/*
 * Swing table model for a manual report of one device, where each row is a step with a running
 * number, an editable description and a screenshot. Rows are DeviceRow objects kept in a single
 * list. Their ids come from the event counter kept by ManualReportManager; clearTable resets that
 * counter and setRowsData moves it past the largest loaded id. Every fire method is overridden to
 * refresh the titles of open screenshot viewers after listeners run, and deleting rows closes
 * their viewers. The model also listens for device events and rebuilds its columns when a device
 * is edited, and a listener it adds keeps the toolbar enabled only while rows exist.
 */
package com.torlelin.image.report;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.image.sync.DeviceMultiplierManager;
import com.torlelin.image.sync.RollMode;
import com.torlelin.image.undo.EditDescriptionEdit;

import imagestudio.ImageStudioApp;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

public class ReportTableModel extends AbstractTableModel implements
		DeviceListener {

	/**
	 * Only a flag here; refreshModelButtons pushes it to the report switch button.
	 */
	private boolean reporting;
	String deviceSerialNumber;

	@Override
	public void stopRecording(final Device device) {
	}

	private static final long serialVersionUID = 1911801239560244270L;
	/**
	 * Rows in display order, so a list index equals the table row index; getRowsData hands out
	 * this same list, and setRowsData adopts the caller's list without copying it.
	 */
	private ArrayList<DeviceRow> rowsData;

	/* name of all table columns */
	public static String[] columnNames = new String[] { "#", "Description",
			"Screenshot" };

	Device device;

	private static Logger _log = Logger.getLogger(ReportTableModel.class);

	public ReportTableModel(final Device device) {
		super();
		this.device = device;
		reporting = false;
		rowsData = new ArrayList<DeviceRow>();

		// Registers with the DeviceManager singleton for device callbacks, and attaches a
		// ToolbarRefreshListener so that every table event re-evaluates the toolbar's enabled
		// state.
		DeviceManager.getInstance().addDeviceListener(this);
		addTableModelListener(new ToolbarRefreshListener(this));
	}

	public boolean isReporting() {
		return reporting;
	}

	public void setReporting(final boolean reporting) {
		this.reporting = reporting;
	}

	/**
	 * Update all buttons and check box of the table
	 */
	public void refreshModelButtons() {
		refreshToolbarButtons();
		// Runs after the toolbar refresh and makes the report switch button match the current
		// reporting flag.
		ImageStudioApp.MainPanel.getInstance()
				.getDeviceReportsComponent().getReportSwitchButton().synchronizeWithState(reporting);
	}

	/**
	 * Refresh toolbar buttons
	 */
	public void refreshToolbarButtons() {
		// The toolbar is enabled only while at least one row exists; an empty table disables it.
		if (getRowCount() > 0) {
			ManualReportManager.getInstance().setToolbarEnabled(true);
		} else {
			ManualReportManager.getInstance().setToolbarEnabled(false);
		}
	}

	void setDeviceSerialNumber(final String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	/**
	 * Rebuilds the table columns and re-applies their sizes.
	 */
	public void restructureTable() {
		ScreenshotTable table = ManualReportManager.getInstance().reportPanel
				.getPanel().getTable();

		// JTable rebuilds its columns on a structure change when it auto-creates them, so the
		// description width is saved first and restored after the rebuild.
		int descriptionWidth = table.getColumnModel().getColumn(1).getWidth();
		this.fireTableStructureChanged();
		table.getTableHeader().setReorderingAllowed(false);

		// Configure columns in table.
		TableColumnModel columnModel = table.getColumnModel();

		// the first two columns are the same for all the tables
		int i = 0;
		// Columns 0 and 1 take their sizes from the table's per-column default arrays, and the
		// preferred width is set from the minimum size.
		for (i = 0; i <= 1; i++) {
			// Set Min, Max, and Preferred widths.
			columnModel.getColumn(i).setPreferredWidth(
					table.defaultColumnMinSize[i]);
			columnModel.getColumn(i).setMaxWidth(table.defaultColumnMaxSize[i]);
			columnModel.getColumn(i).setMinWidth(table.defaultColumnMinSize[i]);
			columnModel.getColumn(i).setResizable(
					table.defaultColumnResizable[i]);
		}

		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		// The centred renderer overrides the default alignment JTable uses for the Number class of
		// column 0.
		columnModel.getColumn(0).setCellRenderer(renderer);
		columnModel.getColumn(1).setWidth(descriptionWidth);
		// all remaining columns use the screenshot column settings
		for (i = i; i < getColumnCount(); i++) {
			// Here i continues from 2, so every column from the screenshot column onward uses the
			// index-2 defaults; with three column names there is just one such column.
			columnModel.getColumn(i).setPreferredWidth(
					table.defaultColumnMinSize[2]);
			columnModel.getColumn(i).setMaxWidth(table.defaultColumnMaxSize[2]);
			columnModel.getColumn(i).setMinWidth(table.defaultColumnMinSize[2]);
			columnModel.getColumn(i).setResizable(
					table.defaultColumnResizable[2]);
		}
		fireTableDataChanged();
	}

	@Override
	public void fireTableCellUpdated(int row, int column) {
		super.fireTableCellUpdated(row, column);
		// Only the edited row's viewers need a title refresh, not every row's.
		updateRowWindowsTitles(row);
	}

	@Override
	public void fireTableChanged(TableModelEvent e) {
		// AbstractTableModel's specific fire methods send their events through fireTableChanged,
		// so this override also runs for each of those events.
		super.fireTableChanged(e);
		updateAllWindowsTitles();
	}

	@Override
	public void fireTableDataChanged() {
		super.fireTableDataChanged();
		updateAllWindowsTitles();
	}

	@Override
	public void fireTableRowsDeleted(int firstRow, int lastRow) {
		super.fireTableRowsDeleted(firstRow, lastRow);
		updateAllWindowsTitles();
	}

	@Override
	public void fireTableRowsInserted(int firstRow, int lastRow) {
		super.fireTableRowsInserted(firstRow, lastRow);
		updateAllWindowsTitles();
	}

	@Override
	public void fireTableRowsUpdated(int firstRow, int lastRow) {
		super.fireTableRowsUpdated(firstRow, lastRow);
		updateAllWindowsTitles();
	}

	@Override
	public void fireTableStructureChanged() {
		super.fireTableStructureChanged();
		updateAllWindowsTitles();
	}

	private void updateAllWindowsTitles() {
		for (int i = 0; i < rowsData.size(); i++) {
			updateRowWindowsTitles(i);
		}

	}

	private void updateRowWindowsTitles(int i) {
		// Every exception, including an out-of-range row index, is swallowed so that a title
		// refresh never interrupts event firing; a failing viewer does not stop the others.
		try {
			for (ScreenImage scrImg : rowsData.get(i).devices.values()) {
				try {
					if (scrImg.getPanel() != null
							&& scrImg.getPanel().isVisible()) {
						// Sets each visible viewer's title again to its own current value.
						scrImg.getPanel().setTitle(
								scrImg.getPanel().getTitle());
					}
				} catch (Exception e) {
					// ignore...
				}
			}
		} catch (Exception e) {
			// ignore...
		}
	}

	public void deleteRows(int fromIndex, int toIndex) {
		/* close screens of deleted rows */
		for (int i = toIndex; i >= fromIndex; i--) {
			// Walks from toIndex down so removing a row does not shift rows still to be removed,
			// and skips indexes past the end; with 3 rows, deleteRows(1, 5) skips 5, 4 and 3, then
			// removes 2 and 1.
			if (i + 1 > rowsData.size()) {
				continue;
			}
			for (ScreenImage sc : rowsData.get(i).devices.values()) {
				// Each open viewer is hidden, disposed and detached, so no window stays open for a
				// removed row.
				if (sc != null && sc.getPanel() != null) {
					sc.getPanel().setVisible(false);
					sc.getPanel().dispose();
					sc.setPanel((ImageViewerDialog) null);
				}
			}
			rowsData.remove(i);
		}
		// Restructures even when nothing was removed.
		restructureTable();
	}

	public void clearTable() {
		ScreenshotTable table = ManualReportManager.getInstance().reportPanel
				.getPanel().getTable();

		if (table.isEditing()) {
			// Stopping the editor commits its pending value while the edited row still exists.
			table.getCellEditor().stopCellEditing();
		}
		// On an empty table this is deleteRows(0, -1), which removes nothing but still
		// restructures.
		deleteRows(0, rowsData.size() - 1);

		// Re-init the event counter
		ManualReportManager.getInstance().eventCounter = 0;
	}

	public void addDataToEvent(LogicalActionEvent event) {

		DeviceRow eventWanted = null;
		// Finds the row by event id; an unknown id or a missing serial number leaves the table
		// unchanged.
		for (DeviceRow currentEvent : rowsData) {
			if (currentEvent.eventId == event.eventId) {
				eventWanted = currentEvent;
				break;
			}
		}
		if (eventWanted == null) {
			return;
		}

		if (event.deviceSerialNumber == null) {
			return;
		}

		// put replaces any screenshot already stored for the same serial number.
		eventWanted.devices.put(event.deviceSerialNumber,
				event.screenImage);
		this.fireTableDataChanged();
	}

	public int getIndexForId(int id) {
		for (int i = 0; i < getRowCount(); i++) {
			if (rowsData.get(i).eventId == id) {
				return i;
			}
		}
		// -1 means no row has this id.
		return -1;
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex == 1;

	}

	public void setValueAt(Object value, int rowIndex, int columnIndex) {

		// Only the description column is editable, matching isCellEditable.
		if (columnIndex == 1) {
			String oldName = rowsData.get(rowIndex).getDescription();
			boolean updateStatus = rowsData.get(rowIndex).updateDescription(
					value.toString(), true);
			// Fires a cell update only when updateDescription reports that it accepted the new
			// text.
			if (updateStatus) {
				fireTableCellUpdated(rowIndex, columnIndex);
				@SuppressWarnings("unused")
				EditDescriptionEdit edit = new EditDescriptionEdit(oldName,
						value.toString(), rowIndex);
			}
		}
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return rowsData.size();
	}

	public Class<?> getColumnClass(int column) {
		if (column == 0) {
			return Number.class;
		}
		if (column == 1) {
			return String.class;
		}

		if (column > 1) {
			return ImageIcon.class;
		}
		return null;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		try {

			// A row past the end gives null, and the catch below also turns other out-of-range
			// indexes into null.
			if (rowIndex > getRowCount() - 1) {
				return null;
			}
			if (columnIndex == 0) {
				// Step numbers are one-based.
				return rowIndex + 1;
			} else if (columnIndex == 1) {
				String description = rowsData.get(rowIndex).getDescription();
				if (description != null && !description.isEmpty()) {
					// apply backspace characters to the text
					StringBuilder stringBuilder = new StringBuilder(
							description.length());
					// Each backspace removes the last character kept so far, and a leading one is
					// dropped; for example "ab\bc" becomes "ac".
					for (int i = 0; i < description.length(); i++) {
						char c = description.charAt(i);
						switch (c) {
						case '\b':
							if (stringBuilder.length() > 0) {
								stringBuilder
										.deleteCharAt(stringBuilder.length() - 1);
							}
							break;
						default:
							stringBuilder.append(description.charAt(i));
							break;
						}
					}
					return stringBuilder.toString();
				} else {
					return "";
				}
			} else {
				// A null map is logged as an error; an empty map or a null entry just gives an
				// empty cell.
				if (rowsData.get(rowIndex).devices == null) {
					_log.error("No data found at row: " + rowIndex
							+ ", column: " + columnIndex);
					return null;
				} else {
					if (rowsData.get(rowIndex).devices.values().isEmpty()) {
						return null;
					}
					// Only the first screenshot the map iterates is shown, even when several
					// devices are stored.
					ScreenImage screenImage = rowsData.get(rowIndex).devices
							.values().iterator().next();
					if (screenImage == null) {
						return null;
					}
					Image image = screenImage.getDisplayImage();
					if (image == null) {
						return null;
					}
					RollMode rollMode = screenImage.rollMode;
					ImageIcon role;
					// NO_ROLL means no overlay, and the plain image is returned.
					if (RollMode.NO_ROLL.equals(rollMode)) {
						role = null;
					} else {
						role = DeviceMultiplierManager.getInstance().getRoleIcon(
								rollMode);
					}
					if (role != null) {
						// draw the role icon over the centered screenshot
						ScreenshotTable table = ManualReportManager
								.getInstance().getPanel().getPanel().getTable();
						// The image is centred in an ARGB canvas the size of the cell, and the
						// role icon is drawn at its top-left corner; a 60-pixel-wide image in a
						// 100-pixel cell starts at x = 20, while a wider image gets a negative
						// offset and is cropped.
						int cellWidth = table.getColumnModel()
								.getColumn(columnIndex).getWidth();
						int cellHeight = table.getRowHeight(rowIndex);
						BufferedImage bi = new BufferedImage(cellWidth,
								cellHeight, BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = (Graphics2D) bi.getGraphics();
						g.drawImage(image,
								(cellWidth - image.getWidth(null)) / 2,
								(cellHeight - image.getHeight(null)) / 2, null);
						g.drawImage(role.getImage(), 0, 0, null);
						g.dispose();
						return new ImageIcon(bi);
					}
					return new ImageIcon(image);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	public DeviceRow getEventForId(int id) {
		// Expects an existing id; an unknown id gives index -1, and ArrayList.get then throws
		// IndexOutOfBoundsException.
		return rowsData.get(getIndexForId(id));
	}

	public int getIdForUiEvent(InputEvent uiEvent) {
		for (DeviceRow event : rowsData) {
			// Matches the event object by identity, not by equals.
			if (event.inputEvent == uiEvent) {
				return event.eventId;
			}
		}

		return -1;
	}

	public ArrayList<DeviceRow> getRowsData() {
		return rowsData;
	}

	public void setRowsData(ArrayList<DeviceRow> rowsData) {
		// clearTable runs against the old list, closing its viewers and resetting the counter,
		// before the new list is adopted.
		clearTable();
		this.rowsData = rowsData;
		int maxId = -1;
		for (DeviceRow row : this.rowsData) {
			maxId = maxId > row.eventId ? maxId : row.eventId;
		}
		restructureTable();
		// For ids 3, 7 and 5 the counter becomes 8; an empty list leaves maxId at -1 and the
		// counter at 0.
		ManualReportManager.getInstance().eventCounter = maxId+1;
	}

	@Override
	public void deviceStatusChange(Device device, DeviceStatus status) {

	}

	public Set<Device> getDevices() {
		return new DeviceSet(this);
	}

	@Override
	public void deviceEdited(Device device) {
		// A device edit rebuilds the columns and re-fires a full data change.
		restructureTable();
	}

	@Override
	public void deviceAdded(Device device) {
	}

	@Override
	public void deviceRemoved(Device device) {
	}

	public int addBlankRow() {
		// Appends a row that holds the current screen.
		return addBlankRow(getRowCount(), true);
	}

	/**
	 * Adds a blank step, optionally holding the current device screen.
	 * 
	 * @return the index of the added row
	 */
	public int addBlankRow(int rowToBeAdded, boolean imageAsking) {
		BufferedImage imageAsByteArray = null;

		// The screen is captured even when imageAsking is false and the image will not be stored.
		imageAsByteArray = device.getScreen(true).getImage();

		String deviceSerialNumber = device.getDeviceInfo().getSerialNumber();
		DeviceRow newEvent = new DeviceRow(
				ManualReportManager.getInstance().eventCounter++);
		if (imageAsking) {
			newEvent.devices.put(deviceSerialNumber, new ScreenImage(
					imageAsByteArray, null));
		}
		// ArrayList.add throws IndexOutOfBoundsException if rowToBeAdded is negative or larger
		// than the row count.
		rowsData.add(rowToBeAdded, newEvent);
		fireTableRowsInserted(rowToBeAdded, rowToBeAdded);
		return rowToBeAdded;

	}

	/**
	 * Add wrapper
	 * 
	 * @param eventToAdd
	 *            DeviceRow
	 * @param rowToBeAdded
	 *            int
	 */
	public void addRow(DeviceRow eventToAdd, int rowToBeAdded) {
		rowsData.add(rowToBeAdded, eventToAdd);
		fireTableRowsInserted(rowToBeAdded, rowToBeAdded);
	}

	/**
	 * Add wrapper
	 * 
	 * @param eventToAdd
	 *            DeviceRow
	 */
	public void addRow(DeviceRow eventToAdd) {
		JScrollPane scrollPane = ManualReportManager.getInstance().reportPanel
				.getPanel().getScrollPane();
		// keep following the end of the table if it is already scrolled there
		Boolean shouldScroll = (scrollPane.getVerticalScrollBar().getValue()
				+ scrollPane.getHeight() + ManualReportManager.getInstance()
				.getPanel().getPanel().getTable().getRowHeight()) >= scrollPane
				.getVerticalScrollBar().getMaximum();
		// The scroll test is made before the row is added: a scroll value of 400, a pane height of
		// 300 and a row height of 20 give 720, which is at least a maximum of 700, so the view
		// jumps to the new end.
		rowsData.add(getRowCount(), eventToAdd);
		// Sends a full data change rather than a single-row insertion.
		this.fireTableDataChanged();
		if (shouldScroll) {
			scrollPane.getVerticalScrollBar().setValue(
					scrollPane.getVerticalScrollBar().getMaximum());
		}
	}

	public int addStep(int rowIndex, BufferedImage image, String description) {
		// -1 appends the step at the end
		if (rowIndex == -1) {
			rowIndex = getRowCount();
		}

		BufferedImage screen = image;

		String deviceSerialNumber = device.getDeviceInfo().getSerialNumber();
		DeviceRow newEvent = new DeviceRow(
				ManualReportManager.getInstance().eventCounter++);
		// A null image adds a row with no screenshot, and a null description keeps the row's
		// default.
		if (image != null) {
			newEvent.devices.put(deviceSerialNumber, new ScreenImage(
					screen, null));
		}
		if (description != null) {
			newEvent.setDescription(description);
		}

		rowsData.add(rowIndex, newEvent);
		fireTableRowsInserted(rowIndex, rowIndex);
		return rowIndex;
	}

}
