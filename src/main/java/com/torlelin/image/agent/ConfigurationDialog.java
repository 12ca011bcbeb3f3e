/*
 * Builds the modal dialog that collects connection and test settings: target device, project base
 * directory, host, port, agent-port search, agent idle time, reports directory and test name.
 * Fields are created and filled with defaults, then placed in a form grid, then wired to the OK,
 * Cancel and Advanced listeners. Those listeners share the isCancel and isAdvancedVisibility flags
 * with the dialog. The result is exposed through isCancel and getConfigurationAsStringArray.
 */
package com.torlelin.image.agent;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import imagestudio.BaseDialog;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.imagestudio.model.ProjectModel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

public class ConfigurationDialog extends BaseDialog {
	
	private static final String TEXT_ADVANCED = "Advanced...";
	private static final String TEXT_BASIC = "Show Basic Configuration";
	private JLabel lblHost = null;
	private JTextField txtHost = null;
	private JLabel lblPort = null;
	private JTextField txtPort = null;
	private JLabel lblProjectBaseDirectory = null;
	private JTextField txtProjectBaseDirectory = null;
	private JLabel lblDeviceName = null;
	private JComboBox devicesCombo = null;
	private JLabel lblFindAgentPort = null;
	private JCheckBox chkFindAgentPort = null;
	private JLabel lblAgentIdleTime = null;
	private JTextField txtAgentIdleTime = null;
	private JLabel lblReportsDirectory = null;
	private JTextField txtReportsDirectory = null;
	private JLabel lblTestName = null;
	private JTextField txtTestName = null;
	private JButton cmdCancelButton;
	private JButton cmdAdvanced;
	/**
	 * Tracks which field set is showing; AdvancedActionListener reads it to decide which way to
	 * toggle.
	 */
	boolean isAdvancedVisibility = false;

	public ConfigurationDialog(Frame frame) {
		super(frame, true);
		setTitle("Configuration");

		// Order matters: buildLayout adds the components that initComponents creates, and
		// initEventHandling attaches listeners to those same buttons.
		initComponents();
		buildLayout();
		initEventHandling();
		// Starts cancelled, so closing the window without pressing OK still reads as a cancel;
		// only OkActionListener clears it.
		isCancel = true;
	}

	private void initComponents() {
		lblHost = new JLabel("Host:");
		txtHost = new JTextField();
		lblPort = new JLabel("Port:");
		txtPort = new JTextField();
		lblAgentIdleTime = new JLabel("Agent idle time:");
		txtAgentIdleTime = new JTextField();
		lblDeviceName = new JLabel("Device name:");
		devicesCombo = new JComboBox();
		initDevices();
		lblFindAgentPort = new JLabel("Find agent port:");
		chkFindAgentPort = new JCheckBox();
		lblProjectBaseDirectory = new JLabel("Project base directory:");
		txtProjectBaseDirectory = new JTextField();
		lblReportsDirectory = new JLabel("Reports directory:");
		txtReportsDirectory = new JTextField();
		lblTestName = new JLabel("Test name:");
		txtTestName = new JTextField();
		
		cmdCancelButton = new JButton();
		cmdCancelButton.setText("Cancel");
		cmdAdvanced = new JButton();
		cmdAdvanced.setText(TEXT_ADVANCED);

		txtHost.setText("127.0.0.1");
		txtPort.setText(String.valueOf(8889));
		chkFindAgentPort.setSelected(false);
		txtAgentIdleTime.setText("60000");
		txtReportsDirectory.setText("reports");
		String projectBaseDir = ProjectModel.getInstance().getProject().getBaseDirectory().getAbsolutePath();
		txtProjectBaseDirectory.setText(projectBaseDir);
		// The default test name is test followed by an underscore-separated date and time down to
		// seconds, so openings in different seconds get distinct names.
		String timeStamp = new SimpleDateFormat ("_yyyy-MM-dd_HH-mm-ss").format (new Date());
		txtTestName.setText("test" + timeStamp);
		setBasicVisibility();
	}

	
	private void buildLayout() {
		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setBorder(DIALOG_BORDER);
		contentPane.setLayout(new BorderLayout());

		// Columns are labels, a 6dlu gap, a 150dlu field column, a 4dlu gap and a spare column;
		// the rows are nine pref rows separated by 3dlu gaps, so content rows are the odd numbers
		// 1 to 17.
		FormLayout layout = new FormLayout(
				"left:pref, 6dlu, 150dlu, 4dlu, default", 
				"pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref");

		JPanel panel = new JPanel(layout);
		panel.setBorder(CONTENT_BORDER);
		panel.setBackground(CONTENT_BACKGROUND);
		// y steps by 2 to skip each gap row, and the Advanced button lands in row 17; adding a
		// field needs two more row specs.
		int y = 1;
		panel.add(lblDeviceName, CC.xy(1, y));
		panel.add(devicesCombo, CC.xy(3, y)); y += 2;
		panel.add(lblProjectBaseDirectory, CC.xy(1, y));
		panel.add(txtProjectBaseDirectory, CC.xy(3, y)); y += 2;
		panel.add(lblHost, CC.xy(1, y));
		panel.add(txtHost, CC.xy(3, y)); y += 2;
		panel.add(lblPort, CC.xy(1, y));
		panel.add(txtPort, CC.xy(3, y)); y += 2;
		panel.add(lblFindAgentPort, CC.xy(1, y));
		panel.add(chkFindAgentPort, CC.xy(3, y)); y += 2;
		panel.add(lblAgentIdleTime, CC.xy(1, y));
		panel.add(txtAgentIdleTime, CC.xy(3, y)); y += 2;
		panel.add(lblReportsDirectory, CC.xy(1, y));
		panel.add(txtReportsDirectory, CC.xy(3, y)); y += 2;
		panel.add(lblTestName, CC.xy(1, y));
		panel.add(txtTestName, CC.xy(3, y)); y += 2;
		panel.add(cmdAdvanced, CC.xy(1, y));
		
		contentPane.add(panel, BorderLayout.CENTER);

		FormLayout layout1 = new FormLayout(
				"$glue, $button, $rgap, $button", // cols
				"pref"); // rows
		// Grouping columns 2 and 4 gives OK and Cancel the same width, while the glue column
		// pushes both to the right.
		layout1.setColumnGroups(new int[][] { { 2, 4 } });

		JPanel panel1 = new JPanel(layout1);
		panel1.setBorder(BUTTONS_BORDER);
		panel1.add(okButton, CC.xy(2, 1));
		panel1.add(cmdCancelButton, CC.xy(4, 1));
		contentPane.add(panel1, BorderLayout.SOUTH);

		setResizable(false);
		pack();
	}

	public String[] getConfigurationAsStringArray() {
		// The order is fixed and positional: host, port, base directory, device, find-port flag as
		// true or false, idle time, reports directory, test name. The device entry is the toString
		// of the selected combo item, so a device is expected to be selected.
		String[] stringArray = new String[8];
		int i = 0;
		stringArray[i++] = txtHost.getText();
		stringArray[i++] = txtPort.getText();
		stringArray[i++] = txtProjectBaseDirectory.getText();
		stringArray[i++] = devicesCombo.getSelectedItem().toString();
		stringArray[i++] = String.valueOf(chkFindAgentPort.isSelected());
		stringArray[i++] = txtAgentIdleTime.getText();
		stringArray[i++] = txtReportsDirectory.getText();
		stringArray[i++] = txtTestName.getText();
		return stringArray;
	}

	/**
	 * Basic mode shows only the device and project base directory rows.
	 */
	final void setBasicVisibility() {
		isAdvancedVisibility = false;
		cmdAdvanced.setText(TEXT_ADVANCED);
		lblDeviceName.setVisible(true);devicesCombo.setVisible(true);
		lblProjectBaseDirectory.setVisible(true);txtProjectBaseDirectory.setVisible(true);
		// Host is hidden in both modes, so this dialog offers no way to edit its default.
		lblHost.setVisible(false);txtHost.setVisible(false);
		lblPort.setVisible(false);txtPort.setVisible(false);
		lblFindAgentPort.setVisible(false);chkFindAgentPort.setVisible(false);
		lblAgentIdleTime.setVisible(false);txtAgentIdleTime.setVisible(false);
		lblReportsDirectory.setVisible(false);txtReportsDirectory.setVisible(false);
		lblTestName.setVisible(false);txtTestName.setVisible(false);
	}
	
	final void setAdvancedVisibility() {
		isAdvancedVisibility = true;
		cmdAdvanced.setText(TEXT_BASIC);
		lblDeviceName.setVisible(true);devicesCombo.setVisible(true);
		lblProjectBaseDirectory.setVisible(true);txtProjectBaseDirectory.setVisible(true);
		lblHost.setVisible(false);txtHost.setVisible(false);
		lblPort.setVisible(true);txtPort.setVisible(true);
		lblFindAgentPort.setVisible(true);chkFindAgentPort.setVisible(true);
		lblAgentIdleTime.setVisible(true);txtAgentIdleTime.setVisible(true);
		lblReportsDirectory.setVisible(true);txtReportsDirectory.setVisible(true);
		lblTestName.setVisible(true);txtTestName.setVisible(true);
	}

	
	private void initEventHandling() {
		// Closing via the window frame disposes the dialog without touching isCancel, which stays
		// true from the constructor.
		setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
		cmdCancelButton.addActionListener(new CancelActionListener(this));
		okButton.addActionListener(new OkActionListener(this));
		cmdAdvanced.addActionListener(new AdvancedActionListener(this));
	}

	/**
	 * Lists only locked devices and picks the initial selection in priority order: the device
	 * named by the DevicesPanel selection, else an Open device, else the first entry, which a
	 * single selected device-table row can override.
	 */
	public void initDevices() {
		try {
			Device selectedDevice = null;
			String selectedDeviceStr = imagestudio.panels.DevicesPanel.getInstance().getSelectedDeviceName();
			Iterator<Device> iterator = DeviceManager.getInstance().getDevices().iterator();
			ArrayList<Object> list = new ArrayList<Object>();
			Device defaultDevice = null;
			while (iterator.hasNext()) {
				Device device = iterator.next();
				if (device.isLocked()) {
					list.add(device);
					if (selectedDeviceStr != null && device.getDeviceInfo().getName().equals(selectedDeviceStr)) {
						selectedDevice = device;
					}
					if (device.getState()==DeviceStatus.Open){
						// Overwritten on each match, so with several Open devices the last one
						// listed becomes the default.
						defaultDevice = device;
					}
				}
			}
			devicesCombo.setModel(new DefaultComboBoxModel(list.toArray()));
			if (selectedDevice != null) {
				devicesCombo.setSelectedItem(selectedDevice);
			} else if (defaultDevice != null)
				devicesCombo.setSelectedItem(defaultDevice);
			else if (list.size() > 0){
				devicesCombo.setSelectedIndex(0);
				try {
					// Failures in this table lookup are swallowed, so the first entry stays
					// selected.
					JTable deviceTable = imagestudio.actions.DeviceTableAction.getInstance().getDeviceTable();
					if (deviceTable != null){
						int[] selectedRows = deviceTable.getSelectedRows();
						if (selectedRows != null && selectedRows.length == 1){
							// The view row is converted to a model row so that sorting or
							// filtering in the table does not pick the wrong device.
							int convertRowIndexToModel = deviceTable.convertRowIndexToModel(selectedRows[0]);
							Device device = DeviceManager.getInstance().getDeviceAt(convertRowIndexToModel);
							devicesCombo.setSelectedItem(device);
						}
					}
				} catch(Exception ignore){
				}
			}
		} catch (Exception ex) {
			// Any other failure is only printed, so the combo may be left empty or without a
			// selection.
			ex.printStackTrace();
		}
	}


}
