/*
 * Builds the report panel toolbar and handles its video button itself. The constructor lays out
 * buttons for reporting, clearing, publishing, adding a blank step, video, issue creation and
 * test-run status. Most clicks go to small listener objects built with this toolbar, which reach
 * back into its package-private buttons and tooltip strings. A video click finds or first
 * registers a recorder pair for the active tab's device in DialogRegistry, then either starts
 * recording to a chosen file or stops it and hands video generation to a worker shown with a
 * progress dialog. Afterwards the video button's icon and tooltip follow the recorder's state.
 */
package com.torlelin.image.report;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceActionRecorder;
import com.torlelin.device.VideoRecorder;
import com.torlelin.imagestudio.DialogKey;
import com.torlelin.imagestudio.DialogRegistry;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.MessageBundle;
import com.torlelin.utils.ReporterFacade;

import imagestudio.HtmlEditorFactory;
import imagestudio.ImageStudioApp;
import imagestudio.MainWindow;
import imagestudio.actions.ActionTracker;
import imagestudio.actions.CreateIssueAction;
import imagestudio.app.controller.ApplicationController;
import imagestudio.app.ui.laf.theme.ThemeColors;
import imagestudio.app.ui.laf.theme.ThemeIcons;
import imagestudio.app.widget.infra.StudioToolBar;
import imagestudio.app.widget.infra.ToolbarButton;
import imagestudio.controls.PopupButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import org.apache.log4j.Logger;

/**
 * Toolbar for Device Reports Component
 * 
 */
public class ReportToolBar extends StudioToolBar implements ActionListener {

	private static final long serialVersionUID = -8960933323502875638L;

	/**
	 * Action command that routes video button clicks to this toolbar's actionPerformed.
	 */
	private static final String VIDEO_TOGGLE_COMMAND = "VIDEO_TOGGLE_COMMAND";

	static Logger log = Logger.getLogger(ReportToolBar.class);

	/**
	 * Files in the configuration directory that back the recent-item popups of the open and
	 * publish buttons.
	 */
	private static final File lastProjectsFile = new File(
			AppConfiguration.getConfigurationFile(), "last_projects");
	private static final File lastReportsFile = new File(
			AppConfiguration.getConfigurationFile(), "last_reports");

	ActionTracker showWizardAction;
	private ImageIcon reportIcon = ActionTracker.createImageIcon("/imagestudio/resources/ViewResultAction");
	private ImageIcon clearIcon = ActionTracker.createImageIcon("/imagestudio/resources/document_error");
	private ImageIcon addNewStepIcon = ActionTracker.createImageIcon("/imagestudio/resources/CaptureAction");
	private ImageIcon openIcon = ActionTracker.createImageIcon("/imagestudio/resources/ico_open_doc");
	private ImageIcon publishIcon = ActionTracker.createImageIcon("/imagestudio/resources/OpenScriptAction");
	ImageIcon videoIcon = ActionTracker.createImageIcon("/imagestudio/resources/ico_video");
	ImageIcon videoStopIcon = ActionTracker.createImageIcon("/imagestudio/resources/ico_video_stop");

	/**
	 * These tooltips stay package-private so ReportToggleListener can swap them when reporting
	 * starts or stops.
	 */
	String startReportingToolTip = "Start Reporting";
	String stopReportingToolTip = "Stop Reporting";
	String clearReportToolTip = "Clear Table";
	private String addBlankStepToolTip = "Add Blank Step";
	String openReportToolTip = "Open SeeTest Manual Report";
	private String publishHtmlReportToolTip = "Generate/Open HTML Report";
	private String publishPdfReportToolTip = "Generate/Open PDF Report";
	private String attachToolTip = "Update Test Run Status";
	private String createIssueToolTip = "Report bug in Bug Management Tool";

	/**
	 * Buttons without the private modifier are reached directly by the listener classes in this
	 * package.
	 */
	JToggleButton reportButton;
	ToolbarButton videoButton;
	private ToolbarButton clearButton;
	private PopupButton<ReportFile> openButton;
	PopupButton<ReportFile> publishButton;
	private ToolbarButton addBlankStep;
	private ToolbarButton attachButton;

	private ToolbarButton createIssueButton;

	public ReportToolBar() {
		setFloatable(false);
		// Components are built before the background is set.
		initComponents();
		setBackground(ThemeColors.BACKGROUND);
	}

	// Getters

	public ToolbarButton getVideoButton() {
		return videoButton;
	}

	public JToggleButton getReportButton() {
		return reportButton;
	}

	public ToolbarButton getClearButton() {
		return clearButton;
	}

	public ToolbarButton getAddBlankStepButton() {
		return addBlankStep;
	}

	public PopupButton<ReportFile> getOpenButton() {
		return openButton;
	}

	public PopupButton<ReportFile> getPublishButton() {
		return publishButton;
	}

	/**
	 * Init report toolbar components
	 */
	private void initComponents() {

		/* Start/Stop Reporting */
		reportButton = new JToggleButton(reportIcon);
		reportButton.setBorderPainted(false);
		reportButton.setFocusable(false);
		reportButton.setToolTipText(startReportingToolTip);
		reportButton.addActionListener(new ReportToggleListener(this));

		/* Record Video */
		videoButton = new ToolbarButton(videoIcon);
		videoButton.setFocusable(false);
		videoButton.setActionCommand(VIDEO_TOGGLE_COMMAND);
		videoButton.addActionListener(this);
		videoButton.setToolTipText(getVideoToolTip(false));

		/* Clear Report Table */
		clearButton = new ToolbarButton(clearIcon);
		clearButton.setToolTipText(clearReportToolTip);
		clearButton.addActionListener(new ClearReportListener(this));
		// Starts disabled; it stays so until the report table has rows.
		clearButton.setEnabled(false);

		/* Open SeeTest Manual Report */
		openButton = new PopupButton<ReportFile>(openIcon, 7, ReportFile.class);
		openButton.addPopupListener(new OpenSelectedReportListener(this));
		openButton.setToolTipText(openReportToolTip);
		openButton.setDefaultActionListener(new OpenReportFileListener(this));
		openButton.setPopupDataFile(lastProjectsFile);
		openButton.setEnabled(true);

		/* Generate/Open HTML Report */
		publishButton = new PopupButton<ReportFile>(publishIcon, 7, ReportFile.class);
		// The publish tooltip follows the default.reporter.type property: "pdf", compared without
		// case, gives the PDF text and any other value, including a missing one, gives the HTML
		// text.
		if ("pdf".equalsIgnoreCase(StudioConfiguration.getInstance().getProperty(
				"default.reporter.type"))) {
			publishButton.setToolTipText(publishPdfReportToolTip);
		} else {
			publishButton.setToolTipText(publishHtmlReportToolTip);
		}
		publishButton.setDefaultActionListener(new GenerateReportListener(this));
		publishButton.addPopupListener(new OpenReportFileCallback(this));
		publishButton.setPopupDataFile(lastReportsFile);
		publishButton.setEnabled(true);

		/* Update Test Run Status */
		attachButton = new ToolbarButton(
				ThemeIcons.loadIcon("/imagestudio/resources/Test_Management_Tool/ico_test_management_attach",
						true, true));
		attachButton.setToolTipText(attachToolTip);
		attachButton.addActionListener(new UpdateTestRunListener(this));

		/* Report bug in Bug Management Tool */
		createIssueButton = new ToolbarButton(
				ThemeIcons.loadIcon("/imagestudio/resources/Bug_Management_Tool/ico_debug_management_create",
						true, true));
		createIssueButton.setToolTipText(createIssueToolTip);
		createIssueButton.addActionListener(new CreateIssueAction());

		/* Add Blank Step */
		addBlankStep = new ToolbarButton(addNewStepIcon);
		addBlankStep.setToolTipText(addBlankStepToolTip);
		addBlankStep.addActionListener(new AddBlankRowListener(this));

		// Only the buttons added here appear on the toolbar, in this order, with a separator
		// before the issue and test-run buttons.
		add(reportButton);
		add(clearButton);
		add(publishButton);
		add(addBlankStep);
		add(videoButton);
		add(new JToolBar.Separator());
		add(createIssueButton);
		add(attachButton);
	}

	final String getVideoToolTip(boolean con) {
		// Picks the message key videobutton.stop.text when con is true and videobutton.start.text
		// otherwise.
		return MessageBundle.getString("videobutton." + (con ? "stop" : "start") + ".text");
	}

	public ToolbarButton getAttachButton() {
		return attachButton;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Any command other than the video toggle is ignored.
		switch (e.getActionCommand()) {
		case VIDEO_TOGGLE_COMMAND:
			handleVideoAction();
			break;

		default:
			break;
		}
	}

	private void handleVideoAction() {
		Device device;
		DeviceActionRecorder deviceActionRecorder;
		boolean stop;
		boolean start;
		try {
			device = ImageStudioApp.MainPanel.getInstance()
					.getActiveTab().getDevice();
			// create the recorders for this device on first use
			if (DialogRegistry
					.getInstance()
					.find(device.getDeviceInfo().getSerialNumber(),
							DialogKey.VideoUi) == null) {
				VideoRecorder recorder = new VideoRecorder(device);
				DeviceActionRecorder videoBuilder = new DeviceActionRecorder(
						recorder);
				DialogRegistry
						.getInstance()
						.register(device,
								DialogKey.VideoCore,
								recorder);
				DialogRegistry
						.getInstance()
						.register(device,
								DialogKey.VideoUi,
								videoBuilder);
			}
			deviceActionRecorder = (DeviceActionRecorder) DialogRegistry
					.getInstance()
					.find(((AbstractDevice) device).getDeviceInfo()
							.getSerialNumber(),
							DialogKey.VideoUi);

			// A recorder that is not stopped means this click stops recording; otherwise it
			// starts.
			stop = !deviceActionRecorder.isStopped();
			start = !stop;
		} catch (NullPointerException exception) {
			final String msg = "Cannot obtain Device's Video Builder";
			log.error(msg, exception);
			ReporterFacade.getInstance().logError(msg);
			return;
		}

		ActionTracker.externalActionPerformed(getVideoToolTip(start), this);
		if (stop) {
			// Stopping shows an indeterminate progress dialog whose abort action is given the
			// recorder, while VideoGenerationWorker produces the file off the event thread.
			final MainWindow d = new MainWindow(ApplicationController
					.getInstance().getFrame(), true, new AbortVideoAction(
					this, "Cancel Video Action", "CancelVideoAction",
					deviceActionRecorder));
			d.setIndeterminate(true);
			d.setTitle("Generating Video File");
			new VideoGenerationWorker(this, device, d, deviceActionRecorder)
					.execute();
		} else {
			// Starting asks for a destination file, beginning in the user's home directory;
			// cancelling the chooser starts nothing.
			JFileChooser jc = HtmlEditorFactory.createFileChooser(
					"vid.rec.dest", System.getProperty("user.home"), true,
					false, false);
			jc.setDialogTitle("Create Video File");
			jc.setFileFilter(new VideoFileFilter(this));
			if (jc.showDialog(ApplicationController.getInstance()
					.getFrame(), "Select") == JFileChooser.APPROVE_OPTION) {
				final File file = jc.getSelectedFile();
				try {
					// A false result and an IllegalStateException are both only reported; the
					// delay is set only after a successful start.
					if (!deviceActionRecorder.startRecording(file)) {
						ReporterFacade.getInstance().logError(
								"Failed to start video recording");
					} else {
						deviceActionRecorder.setDelay(2000L);
					}
				} catch (IllegalStateException e2) {
					ReporterFacade.getInstance().logError(
							"Already Recording");
				}
			}
		}
		// The recorder state is read again rather than reusing stop, so a cancelled chooser or a
		// failed start leaves the start icon and tooltip.
		final boolean completedStop = !deviceActionRecorder.isStopped();
		videoButton.setIcon(completedStop ? videoStopIcon : videoIcon);
		videoButton.setToolTipText(getVideoToolTip(completedStop));
	}

}
