/*
 * Turns device actions into rows of per-device report tables while reporting is on, and saves,
 * opens and renders those rows as an HTML or PDF report. The constructor registers the manager
 * with DeviceActionManager, which calls doBeforeAction and doAfterAction. Those build a text for
 * each action, add a row through addEvent, and attach a screenshot through recordEvent using the
 * event id that addEvent returned. The panel, the active table model, eventCounter and the report
 * paths are shared mutable state. setPanel, setTableModel or selectDevice must set tableModel
 * before isReporting or any reporting call runs.
 */
package com.torlelin.image.report;

import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.AbstractArrayResource;
import com.torlelin.device.DeviceType;
import com.torlelin.device.UnsupportedDevice;
import com.torlelin.device.DeviceActionRecorder;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.Device;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.agent.report.PdfReport;
import com.torlelin.image.agent.report.ReportSession;
import com.torlelin.image.deviceactions.DeviceActionListener;
import com.torlelin.image.deviceactions.DeviceActionManager;
import com.torlelin.image.deviceactions.actions.ActionData;
import com.torlelin.image.deviceactions.actions.ActionType;
import com.torlelin.image.deviceactions.actions.AggregatedAction;
import com.torlelin.image.deviceactions.actions.AtomicAction;
import com.torlelin.image.deviceactions.actions.ButtonHolder;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.deviceactions.actions.NoScreenDeviceAction;
import com.torlelin.image.deviceactions.actions.PinchGesture;
import com.torlelin.image.deviceactions.actions.SwipeAction;
import com.torlelin.imagestudio.DialogKey;
import com.torlelin.imagestudio.DialogRegistry;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.config.ProductConfig;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.recorder.locator.ElementLocator;
import com.torlelin.report.ReportWriter;
import com.torlelin.report.model.DeviceSummary;
import com.torlelin.report.model.Report;
import com.torlelin.report.model.ReportResult;
import com.torlelin.report.model.TestExecSummary;
import com.torlelin.utils.ReporterFacade;
import com.torlelin.utils.ThreadUtils;

import imagestudio.app.controller.ApplicationController;
import imagestudio.HtmlEditorFactory;
import imagestudio.ProgressDialog;

import java.awt.Desktop;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.log4j.Logger;
import org.python.jline.internal.Log;

public class ManualReportManager implements DeviceActionListener {

	/**
	 * Fixed folder under the user's home, created by the constructor and used as the starting
	 * directory for both the open and the save file choosers.
	 */
	public static final File reportsDir = new File(System.getProperty("user.home"),
			"workspace/SeeTest Manual Reports");
	
	/**
	 * The action handlers below also reach the manager through this accessor rather than through
	 * this, so rows always go to the instance returned here.
	 */
	public static ManualReportManager getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Package-private. It resolves defaultReportPath from the studio configuration, falling back
	 * to a folder under the user's home, and registers the new object as a device action listener.
	 * reportPanel stays null until setPanel is called.
	 */
	ManualReportManager() {
		reportPanel = null;

		// make a directory for reports at the beginning
		reportsDir.mkdirs();

		// getting the default reports path
		if (StudioConfiguration.getInstance2().getProperty("default.report.path") != null) {
			// If reading the property or creating its directories throws, the path is cleared so
			// the home-based fallback below takes over. A false result from mkdirs does not throw,
			// so a configured path that could not be created is still kept.
			try {
				defaultReportPath = StudioConfiguration.getInstance2().getProperty(
						"default.report.path");
				File path = new File(defaultReportPath);
				path.mkdirs();

			} catch (Exception ex) {
				defaultReportPath = null;
			}
		}

		if (defaultReportPath == null) {
			// by default we will work under the user home
			defaultReportPath = System.getProperty("user.home")
					+ File.separator + "seetestmanual-reports";
		}

		// by default we will work under the user home
		reportPath = defaultReportPath;

		// Event ids come from this one counter for every device, so ids stay unique across all
		// per-device models that this manager feeds.
		eventCounter = 0;

		// Registration happens while the constructor is still running, so action callbacks can
		// arrive as soon as this line has run.
		DeviceActionManager.INSTANCE.addDeviceActionListener(this);
	}

	/**
	 * openReport clears this history after loading a file, so undo cannot step back into the
	 * report that was open before.
	 */
	private UndoManager undoManager = new UndoManager();
	public UndoManager getUndoManager() {
		return undoManager;
	}
	public void setUndoManager(UndoManager undoManager) {
		this.undoManager = undoManager;
	}

	/**
	 * TIME_FORMAT is a compile-time constant, so it is already set here even though it is declared
	 * further down.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);

	int eventCounter;

	/**
	 * The reporting flag lives on the active table model. Switching models through setPanel or
	 * selectDevice therefore also switches which flag is read, and a null model makes this call
	 * throw.
	 */
	public boolean isReporting() {
		return tableModel.isReporting();
	}

	public void startReporting() {
		tableModel.setReporting(true);
	}

	public void stopReporting() {
		tableModel.setReporting(false);
	}

	public boolean modified = false;

	ReportDialog reportPanel;

	/**
	 * The model currently shown and used by isReporting, clearTable and buildReports. addEvent and
	 * recordEvent instead write to the per-device models in the table's modelsByDevice map.
	 */
	ReportTableModel tableModel = null;

	public ReportDialog getPanel() {
		return reportPanel;
	}

	public void setPanel(ReportDialog reportPanel) {
		this.reportPanel = reportPanel;

		// Whatever model the table holds at this moment becomes the active model.
		tableModel = (ReportTableModel)this.reportPanel.getPanel().getTable().getModel();
	}

	/**
	 * Returns -1 without adding a row when reporting is off. Otherwise the row goes into the model
	 * for that device, which need not be the active model. For example, with eventCounter at 4 the
	 * row gets id 4, the method returns 4, and the counter moves to 5.
	 */
	public int addEvent(Device device, String text) {
		if (!isReporting()) {
			return -1; // -1 event ID
		}

		DeviceRow row = new DeviceRow(eventCounter);

		row.setDescription(text);

		modelFor(device).addRow(row);

		return eventCounter++;
	}

	/**
	 * Attaches the screen to the row for eventId as a LogicalActionEvent with an empty
	 * description. Any exception, such as a null model for a device missing from the map, is
	 * logged and not rethrown, so reporting continues.
	 */
	public void recordEvent(int eventId, Device device, ScreenImage screen) {
		LogicalActionEvent logRow = new LogicalActionEvent(eventId, "",
				device, screen);
		try {
			modelFor(device).addDataToEvent(logRow);
		} catch (Exception ex) {
			Log.error(new Object[] { "No table model for device: " + device, ex });
		}
	}

	private ReportTableModel modelFor(Device device) {
		// Returns null for a device with no entry in the map. Callers other than recordEvent use
		// the result without checking it.
		return getPanel().getPanel().getTable().modelsByDevice.get(device);
	}

	public void setToolbarEnabled(boolean enable) {
		ReportToolBar toolbar = reportPanel.getPanel().getToolBar();
		toolbar.getClearButton().setEnabled(enable);
		toolbar.getPublishButton().setEnabled(enable);
		toolbar.getAttachButton().setEnabled(enable);
	}

	void clearTable() {
		((ReportTableModel) reportPanel.getPanel().getTable()
				.getModel()).clearTable();
	}

	private File currentFile = null;
	/**
	 * The window title gets " - " plus the file name up to its last dot, so "demo.zip" gives " -
	 * demo". The name must contain a dot, because substring(0, -1) throws. A null file drops the
	 * suffix.
	 */
	public void setCurrentFile(File currentFile) {
		this.currentFile = currentFile;
		ApplicationController
				.getInstance()
				.getFrame()
				.setTitle(
						ProductConfig.pname
								+ ProductConfig.getModeDescription()
								+ (this.currentFile != null ? " - "
										+ this.currentFile.getName().substring(
												0,
												this.currentFile.getName()
														.lastIndexOf('.'))
										: ""));
	}
	public File getCurrentFile() {
		return currentFile;
	}

	private String reportPath;
	// Default path for files to be saved.
	private String defaultReportPath;

	/**
	 * Starts equal to defaultReportPath and can be changed through setReportPath. generateReport
	 * and nextReportDir use defaultReportPath instead.
	 */
	public String getReportPath() {
		return reportPath;
	}

	public void setReportPath(String reportPath2) {
		reportPath = reportPath2;
	}

	public String getDefaultReportPath() {
		return defaultReportPath;
	}

	// Open/Save dialog
	private JFileChooser fileChooser = new ReportFileChooser();
	public static final String ZIP_EXTENSION = ".zip";
	private static final String TIME_FORMAT = "HH:mm:ss";

	/**
	 * If the chosen name does not end in .zip (checked case-insensitively), the extension is
	 * appended, so "run1" becomes "run1.zip" while "RUN1.ZIP" is kept. Declining the overwrite
	 * prompt or cancelling the chooser returns without saving.
	 */
	public void saveReport() {
		fileChooser.setCurrentDirectory(reportsDir);
		fileChooser.setDialogTitle("Save Report");
		boolean repeat = true;
		while (repeat) {
			if (fileChooser.showDialog(ApplicationController.getInstance()
					.getFrame(), "Save") == JFileChooser.APPROVE_OPTION) {
				File file = fileChooser.getSelectedFile();
				// If the extension is different of ZIP, append the ZIP extension.
				if (!file.getName().toLowerCase().endsWith(ZIP_EXTENSION)) {
					file = new File(file.getParentFile(), file.getName() + ZIP_EXTENSION);
				}
				if (file.exists()) {
					if (!ReporterFacade.matchesFilter(
							"Selected report file already exists, overwrite?", "Report exist")) {
						return;
					}
				}
				repeat = false;
				// Empty title and default path are passed, and setCurrent is true, so the saved
				// file also becomes the current file shown in the title.
				exportReport(file, "", "", true);
			} else
				return;
		}
	}

	public void exportReport(File file, String appTitle, String defaultPath,
			boolean setCurrent) {
		// The current file and window title are updated before the save is even started, so they
		// change even if the save later fails.
		if (setCurrent)
			setCurrentFile(file);

		try {
			ProgressDialog progressBar = new ProgressDialog(SwingUtilities.windowForComponent(ApplicationController.getInstance().getView()), true, false);
			progressBar.setTitle("Save Report");
			progressBar.setIndeterminate(true);
			// The progress dialog is shown later on the event thread. The save itself is done by
			// SaveReportWorker, which is started with execute, and this method does not itself
			// write the file.
			SwingUtilities.invokeLater(new ShowWindowTask(this, progressBar));

			ReportSaveRequest task = new ReportSaveRequest(this, appTitle, defaultPath, file);
			new SaveReportWorker(this, task, progressBar).execute();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	// Open
	public void openReport() {
		// Unlike saveReport, a missing file shows a warning and reopens the chooser, while cancel
		// ends the loop. Load failures are rethrown as RuntimeException. The undo history is
		// discarded right after loadReport returns, and loadReport only starts the open worker
		// rather than waiting for it.
		fileChooser.setCurrentDirectory(reportsDir);
		fileChooser.setDialogTitle("Open Report");
		boolean repeat = true;
		while (repeat) {
			if (fileChooser.showDialog(ApplicationController.getInstance()
					.getFrame(), "Open") == JFileChooser.APPROVE_OPTION) {
				File file = fileChooser.getSelectedFile();
				if (file.exists()) {
					repeat = false;
					try {
						loadReport(file);
					} catch (Exception ex) {
						throw new RuntimeException("Can't open report file", ex);
					}
					
					getUndoManager().discardAllEdits();
				} else {
					ReporterFacade.logWarning("Unable to open report file.", "Report not found");
				}
			} else
				repeat = false;
		}
	}

	public final Map<String, UnsupportedDevice> reportsByDevice = new HashMap<>();

	/**
	 * @param file file to load into the report table
	 */
	void loadReport(File file) {
		// Follows the same pattern as exportReport: an indeterminate progress dialog is queued on
		// the event thread, and ReportOpenWorker does the loading.
		ProgressDialog progressBar = new ProgressDialog(SwingUtilities.windowForComponent(ApplicationController.getInstance().getView()), true, false);
		progressBar.setTitle("Open Report");
		progressBar.setIndeterminate(true);
		SwingUtilities.invokeLater(new ShowWindowRunnable(this, progressBar));

		new ReportOpenWorker(this, file, progressBar).execute();
	}


	static Logger _log = Logger.getLogger(ManualReportManager.class);

	/**
	 * Runs four progress stages, 0 to 3. It returns the moved index.pdf when a PDF was produced
	 * and otherwise the new report directory. The active model must hold at least one row, because
	 * buildReports reads its first and last rows. Errors while writing or opening the report are
	 * logged, and the method still returns.
	 */
	public File generateReport(boolean browserAfter, boolean asPdf) {
		// Progress window shown while the report is generated.
		final ProgressDialog progressBar = new ProgressDialog(
				ApplicationController.getInstance().getFrame(), false, false);
		ShowWindowThread showThread = new ShowWindowThread(this, browserAfter, progressBar);
		progressBar.setMinMaxBounds(0, 3);
		SwingUtilities.invokeLater(showThread);

		progressBar.setProgressStat(0, "Gathering Information");
		// The directory name is chosen before anything is written. buildReports then saves the
		// screenshots under it, so the images exist before the templates are rendered.
		File reportDir = nextReportDir();
		final List<Report> reports = buildReports(reportDir);

		// Report templates files and theme and init writter
		File templatesDir = new File(new File(new File(
				AppConfiguration.getApplicationBaseDir(), "bin"),
				"report_resources"), "templates");
		// Templates and theme both live under the application's bin/report_resources. The theme is
		// copied whole into the report directory so the generated pages sit next to its files.
		File themeDir = new File(new File(new File(
				AppConfiguration.getApplicationBaseDir(), "bin"),
				"report_resources"), "theme");
		ReportWriter reportWriter = new ReportWriter(
				templatesDir.getAbsolutePath(), reportDir.getAbsolutePath());

		try {
			progressBar.setProgressStat(1, "Generating Report");
			reportDir.mkdirs();
			FileUtils.copyDirectory(themeDir, reportDir);
			if (asPdf){
				// The PDF variant is rendered from a separate template into index.html, and later
				// converted from that HTML.
				reportWriter.writeReports("report_pdf.vm", reports.toArray(new Report[0]));
			}
			else{
				reportWriter.writeReports("report.vm", reports.toArray(new Report[0]));
			}
		} catch (Exception ex) {
			_log.error("Failed to generate report", ex);
		}

		// Save report
		ReportSession reportSession = new ReportSession();

		// Sessions are keyed by the test name taken from the latest opened file, not by the save
		// path.
		reportSession.startReport(getTestName(), defaultReportPath,reportDir);

		progressBar.setProgressStat(2, "Saving Report Summary");
		// Everything comes from the first report's summary. buildReports always sets that
		// summary's status to "OK", so the pass flag is true here whatever the per-step statuses
		// are.
		reportSession.finishReport(
				reports.get(0).getTestExecSummary().getRunStarted(), reports
				.get(0).getTestExecSummary().getTotalDuration(),
				reports.get(0).getTestExecSummary().getStatus()
				.equalsIgnoreCase("OK"));

		// open report in a browser or pdf
		progressBar.setProgressStat(3, "Launching Report On Browser");
		try {
			File reportFile = new File( reportDir, "index.html");
			// The generated index.html is added to the publish button's list before any browser or
			// PDF step, so it is listed even if opening fails.
			reportPanel.getPanel().getToolBar().getPublishButton().addToList(new ReportFile(reportFile.getAbsolutePath()));
			
			HtmlEditorFactory.initialize();

			// The PDF is rendered into the resources subfolder and then moved to the report root
			// as index.pdf. If no PDF appears there, the directory is returned instead.
			if (asPdf) {
				// Create pdf
				String buildDir = reportDir + File.separator + "resources";
				PdfReport.renderPdf(reportFile, buildDir);
				File pdfFile = new File(buildDir, "index.pdf");
				if (pdfFile.exists()) {
					File newPdf = new File(reportDir, "index.pdf");
					pdfFile.renameTo(newPdf);
					if (browserAfter)
						Desktop.getDesktop().open(newPdf);
                    // On PDF success the dialog is hidden even when browserAfter is false. The
                    // finally block below runs on these returns too, and hides it again only when
                    // browserAfter is true.
                    progressBar.setVisible(false);
					return newPdf;
				} else
					return reportDir;
			} else {
				if (browserAfter)
				Desktop.getDesktop().open(reportFile);
			}

		} catch (Exception ex) {
			ErrorReporter.getInstance().logException(ex);
		}
		finally {
			if(browserAfter) {
				progressBar.setVisible(false);
			}
		}
		return reportDir;
	}

	/**
	 * Picks the first testN folder that does not exist yet, without creating it. For example, with
	 * test0 and test1 present it returns test2. The base folder is created if missing.
	 */
	private File nextReportDir() {
		File reportDirFile = new File(defaultReportPath);

		if (!reportDirFile.exists())
			reportDirFile.mkdirs();

		// get the next index for report dir
		int index = 0;
		File file = null;
		while (true) {
			file = new File(reportDirFile, "test" + index);
			if (!file.exists()) {
				break;
			}
			index++;
		}

		return file;
	}

	private String getAppTitle() {
		return "Untitled";
	}

	/**
	 * Takes the first entry of the open button's latest list as a File and strips the text from
	 * its last ".zip" onward, so ".../demo.zip" gives "demo". Any exception, such as an empty
	 * list, a non-File entry or a name without lowercase ".zip", yields "Untitled".
	 */
	private String getTestName() {
		try {
			File file = (File) reportPanel.getPanel().getToolBar()
					.getOpenButton().getLatestList().getItems()
					.get(0);
			return file.getName().substring(0,
					file.getName().lastIndexOf(ZIP_EXTENSION));
		} catch (Exception e) {
			_log.debug("No file name found. Returnning Untitled");
			return "Untitled";
		}
	}

	/**
	 * Writes the header and rows of the displayed table as comma-separated text. Any cell whose
	 * read or toString throws is written as empty. IO errors are printed, not rethrown, and
	 * try-with-resources closes the writer.
	 */
	public void exportTableToCsv(File file) {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(file)) ) {
			JTable table = reportPanel.getPanel().getTable();
			String exlSep = ", ";
			String headerRow = "";
			for (int j = 0; j < table.getColumnCount(); j++) {
				// A separator goes before every column except the first, so three columns give "A,
				// B, C".
				if (j < table.getColumnCount() && j != 0) {
					headerRow = headerRow + exlSep;
				}
				headerRow = headerRow + table.getColumnName(j);
			}

			bw.write(headerRow);
			bw.newLine();

			for (int i = 0; i < table.getRowCount() - 1; i++) {
				String row = "";
				for (int j = 0; j < table.getColumnCount(); j++) {
					String data;
					try {
						data = table.getValueAt(i, j).toString();
					} catch (Exception exx) {
						data = "";
					}
					// Commas are turned into semicolons and newlines into a tab plus "|New line|"
					// so each row stays on one CSV line. For example, "a,b\nc" becomes "a;b\t |New
					// line|c".
					data = data.replace(",", ";");
					data = data.replace("\n", "\t |New line|");

					if (j < table.getColumnCount() && j != 0) {
						row = row + exlSep;
					}

					row = row + data;
				}
				bw.write(row);
				bw.newLine();
			}

			bw.flush();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void afterExport(File file) {
	}

	DeviceRow getEventById(Device device, int eventId) {
		return modelFor(device).getEventForId(eventId);
	}

	int indexOfEventId(Device device, int eventId) {
		// Converts the model's index to a one-based position, so index 0 gives 1.
		return modelFor(device).getIndexForId(eventId) + 1;
	}
	
	/**
	 * A null description returns -1 without adding a row. When reporting is off, addEvent gives -1
	 * and recordEvent is still called with that id.
	 */
	public int reportStopVideo(AbstractDevice device, String description,
			BufferedImage preActionScreenShot, String videoPath) {
		_log.debug("Stop Video Reported\n");
		if (description == null) {
			return -1;
		}

		int actionID = -1;
		actionID = addEvent(device, description);
		
		recordEvent(actionID, device, new ScreenImage(preActionScreenShot, null, videoPath));

		return actionID;
	}

	/**
	 * Typed characters go to reportKeyTyped. Presses are mapped to button names per platform:
	 * Android has the widest set, iOS only arrows and Enter, WP8 only Escape as Back. Unmapped
	 * keys leave description null, which reportAction turns into -1 with no row. Other event ids
	 * and platforms also return -1.
	 */
	public int reportKeyEvent(Device device, KeyEvent keyEvent,
			BufferedImage preActionScreenShot) {
		int actionID = -1;
		_log.debug("KeyEvent reported: " + keyEvent.getKeyCode() + " "
				+ KeyEvent.getKeyText(keyEvent.getKeyCode()) + " "
				+ keyEvent.getID() + "\n");
		if (keyEvent.getID() == KeyEvent.KEY_TYPED) {
			actionID = reportKeyTyped(device, keyEvent, preActionScreenShot);
		} else if (keyEvent.getID() == KeyEvent.KEY_PRESSED
				&& device.getDeviceType().equals(DeviceType.ANDROID)) {
			String description = null;
			if (keyEvent.getKeyCode() == KeyEvent.VK_HOME) {
				description = "Home";
			} else if (keyEvent.getKeyCode() == KeyEvent.VK_PAGE_UP) {
				description = "Menu";
			} else if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
				description = "Back";
			} else if (keyEvent.getKeyCode() == KeyEvent.VK_F3) {
				// This path labels F3 "Call", while keyLabel, used for ActionKey actions, labels
				// the same key "Start call".
				description = "Call";
			} else if (keyEvent.getKeyCode() == KeyEvent.VK_F4) {
				description = "End Call";
			} else if (keyEvent.getKeyCode() == KeyEvent.VK_F5) {
				description = "Search";
			} else if (keyEvent.getKeyCode() == KeyEvent.VK_F7) {
				description = "Power";
			} else if (keyEvent.getKeyCode() == KeyEvent.VK_RIGHT) {
				description = "Right key";
			} else if (keyEvent.getKeyCode() == KeyEvent.VK_UP) {
				description = "Up key";
			} else if (keyEvent.getKeyCode() == KeyEvent.VK_DOWN) {
				description = "Down key";
			} else if (keyEvent.getKeyCode() == KeyEvent.VK_LEFT) {
				description = "Left key";
			} else if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
				description = "Enter";
			}
			actionID = reportAction(device, description, preActionScreenShot);
		} else if (keyEvent.getID() == KeyEvent.KEY_PRESSED
				&& (device.getDeviceType().equals(DeviceType.IOS) || device
						.getDeviceType().equals(DeviceType.IOS_APP))) {
			String description = null;
			if (keyEvent.getKeyCode() == KeyEvent.VK_RIGHT) {
				description = "Right key";
			} else if (keyEvent.getKeyCode() == KeyEvent.VK_UP) {
				description = "Up key";
			} else if (keyEvent.getKeyCode() == KeyEvent.VK_DOWN) {
				description = "Down key";
			} else if (keyEvent.getKeyCode() == KeyEvent.VK_LEFT) {
				description = "Left key";
			} else if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
				description = "Enter";
			}
			actionID = reportAction(device, description, preActionScreenShot);
		} else if ((keyEvent.getID() == KeyEvent.KEY_PRESSED && device
				.getDeviceType().equals(DeviceType.WP8))) {
			String description = null;
			if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
				description = "Back";
			}
			actionID = reportAction(device, description, preActionScreenShot);
		}
		return actionID;
	}

	/**
	 * Typed characters extend an open "Send text" row instead of adding new rows. In that case the
	 * method returns -1, because no new event was created.
	 */
	public int reportKeyTyped(Device device, KeyEvent keyEvent,
			BufferedImage preActionScreenShot) {
		DeviceRow lastRow = null;
		int actionID = -1;

		// If last action added 'Send text', as long as the current action is
		// still a key event, append one more character e.g. 'Send text: a'
		// followed by another key event of 'b' would change text to 'Send
		// text: ab'
		if (modelFor(device).getRowsData().size() > 0) {
			lastRow = modelFor(device).getRowsData().get(
					modelFor(device).getRowsData().size() - 1);
		}
		// Appending needs a last row that is a send-text row, not locked, already holding this
		// device's serial, and a printable ASCII character (codes 32 to 126) or backspace.
		if ((lastRow != null && lastRow.isSendText())
				&& !lastRow.isLocked()
				&& lastRow.devices.containsKey(device
						.getDeviceInfo().getSerialNumber())
				&& (((keyEvent.getKeyChar() > 31) && (keyEvent.getKeyChar() < 127)) || keyEvent
						.getKeyChar() == KeyEvent.VK_BACK_SPACE)) {
			lastRow.appendKey(keyEvent);
			// When backspace empties the text, the row is deleted. Its index is looked up in the
			// table's active model, so that model must be the one holding lastRow.
			if (lastRow.getDescription().equals("Send text: ")) {
				// get indexOnDevice and row
				ReportTableModel prm = (ReportTableModel) reportPanel
						.getPanel().getTable().getModel();
				int rowIndexOnDevice = prm.getRowsData().indexOf(lastRow);
				prm.deleteRows(rowIndexOnDevice, rowIndexOnDevice);
			}
		} else if (keyEvent.getKeyChar() == KeyEvent.VK_BACK_SPACE) {// If 'backspace' key was typed.
			actionID = reportAction(device, "BackSpace", preActionScreenShot);
		} else if ((keyEvent.getKeyChar() > 31 && (keyEvent.getKeyChar() < 127))) {
			actionID = addEvent(device,
					"Send text: " + keyEvent.getKeyChar());
			recordEvent(actionID, device, new ScreenImage(preActionScreenShot,
					null));
		}
		// The device model is refreshed on every path, including when nothing changed.
		modelFor(device).fireTableDataChanged();
		return actionID;
	}

	/**
	 * Overwritten by each reportActionRepeatable call and read right after it, so it reflects only
	 * the latest call.
	 */
	private boolean mergeRepeats = true;
	/**
	 * Always allows merging with the previous row.
	 */
	public int reportAction(Device device, String description,
			BufferedImage preActionScreenShot) {
		return reportActionRepeatable(device, description, preActionScreenShot, true);
	}

	/**
	 * If the same action is being inserted along with the last row,
	 * merge it instead of adding another row.
	 * @param device - the device to report on
	 * @param description - description of the action
	 * @param preActionScreenShot - the screen shot
	 * @param repeatable - is action can get repeated
	 * @return event ID, if it is a new event
	 */
	public int reportActionRepeatable(Device device, String description,
			BufferedImage preActionScreenShot, boolean repeatable) {
		mergeRepeats = repeatable;
		int actionID;
		// Null descriptions, such as unmapped keys, add nothing and return -1.
		if (description == null) {
			return -1;
		}
		actionID = -1;
		DeviceRow lastRow = null;
		if (modelFor(device).getRowsData().size() > 0) {
			lastRow = modelFor(device).getRowsData().get(
					modelFor(device).getRowsData().size() - 1);
		}
		// Merging applies only when the last row reads "Send command: " followed by this
		// description. "Send command: Home" becomes "Send command: Home X2", and a merge returns
		// -1 because no new event exists.
		if (mergeRepeats && lastRow != null && lastRow.getDescription() != null
				&& lastRow.getDescription().equals("Send command: " + description)) {
			lastRow.updateDescription(lastRow.getDescription() + " X2", true);
		} else if (mergeRepeats &&lastRow != null && lastRow.getDescription() != null
				&& lastRow.getDescription().startsWith("Send command: " + description + " X")) {
			// Splitting on 'X' turns "Send command: Home X2" into "Send command: Home " and "2".
			// The count is parsed and increased, giving "Send command: Home X3". A split with only
			// one part throws on arr[1], which is caught as couldParse false.
			String[] arr = lastRow.getDescription().split("X");
			int count = 1;
			boolean couldParse = true;
			try {
				count = Integer.parseInt(arr[1]);
			} catch (Exception ex) {
				couldParse = false;
			}
			if (arr.length == 2 && arr[0].equals("Send command: " + description + " ")
					&& couldParse) {
				lastRow.updateDescription("Send command: " + description + " X" + (++count), true);
			}
		} else {
			actionID = addEvent(device, description);
			recordEvent(actionID, device, new ScreenImage(preActionScreenShot,
					null));
		}
		return actionID;
	}

	/**
	 * A swipe is horizontal only when the x distance is more than five times the y distance, and
	 * vertical by the mirror rule. Otherwise both endpoints are printed. For example, (100,200) to
	 * (10,210) gives dx 90 and dy 10, and 90 > 50, so the result is "Swipe left: 90". A smaller
	 * end y means up.
	 */
	public String describeSwipe(Point start, Point end) {
		String res = "Swipe ";
		if (Math.abs(((start.x) - (end.x))) > Math.abs((start.y - (end.y))) * 5) {

			// Swipe Horizontal
			if (start.x > end.x) {
				res = res.concat("left: " + Math.abs(start.x - end.x));
			} else
				/// Swipe right
				res = res.concat("right: " + Math.abs(start.x - end.x));
		} else if (Math.abs(start.y - end.y) > Math.abs(start.x - end.x) * 5) {
			// Swipe vertical
			if (start.y > end.y) {
				res = res.concat("up: " + Math.abs(start.y - end.y));
			} else
				// Swipe down
				res = res.concat("down: " + Math.abs(start.y - end.y));
		} else {
			res = res.concat("from (" + start.x + "," + start.y + ") to ("
					+ end.x + "," + end.y + ")");
		}
		return res;
	}

	@Override
	public void doBeforeAction(DeviceAction action) {
		if (!isReporting() || !action.forReporter)
			return;

		Device device;
		int eventID = -1;
		String description = null;
		switch (action.getType()) {
		case ButtonClick:
			action.setManualReporterID(reportAction(
					action.getDeviceForExecution(),
					((ButtonHolder) action).getButton().name(),
					action.getPreActionScreenShot()));
			break;
		case KeyType:
			action.setManualReporterID(reportKeyEvent(
					action.getDeviceForExecution(),
					(KeyEvent) ((AtomicAction) action).getEvent(),
					((AtomicAction) action).getPreActionScreenShot()));
			break;
		case ActionKey:
			description = keyLabel((KeyEvent) ((AtomicAction) action).getEvent());
			if (description != null)
				action.setManualReporterID(
						reportAction(action.getDeviceForExecution(),
								description,
								((AtomicAction) action
										).getPreActionScreenShot()));
			break;
		case MouseClick:
		case LongMouseClick:
		case MouseMultiClick:
			reportClick(action);
			break;

		case MouseSwipe:
			Point start = ((SwipeAction) action).getSwipeStartCoordinates();
			Point end = ((SwipeAction) action).getSwipeEndCoordinates();
			// Swipes shorter than 30 pixels in straight-line distance are reported as clicks. For
			// example, (0,0) to (12,16) is 20 and counts as a click, while (0,0) to (18,24) is
			// exactly 30 and stays a swipe.
			if (Math.sqrt(Math.pow((start.getX() - end.getX()), 2)
					+ Math.pow((start.getY() - end.getY()), 2)) < 30) {
				reportClick(action);
				break;
			}
			description = describeSwipe(start, end);
			eventID = getInstance().addEvent(action.getDeviceForExecution(), description);
			action.setManualReporterID(eventID);
			if (eventID != -1) {
				ScreenImage screen = new ScreenImage();
				screen.setImage(action.getPreActionScreenShot());
				screen.setLine(start, end);
				getInstance().recordEvent(eventID, action.getDeviceForExecution(), screen);
			}

			// If a video recording dialog is open for this device's serial, it also receives the
			// swipe line. This needs the device to be an AbstractDevice.
			device = action.getDevice();
			DeviceActionRecorder p = (DeviceActionRecorder) DialogRegistry
					.getInstance().find(
							((AbstractDevice) device).getDeviceInfo()
									.getSerialNumber(),
							DialogKey.VideoUi);
			if (p != null && start != null && end != null) {
				p.setSwipe(start, end);
			}
			break;
		case PinchIn:
		case PinchOut:
			// Only aggregated pinches are reported. The second point lies one radius below the
			// centre, so centre (100,200) with radius 50 gives (100,250) and the text "Pinch In:
			// 50 from (100,200)".
			if (action instanceof AggregatedAction ) {
				String type = "Pinch " + (action.getType().equals(ActionType.PinchIn) ? "In: " : "Out: ");
				Point center =  ((PinchGesture) action).getPoint();
				description = type + ((PinchGesture) action).getRadius() +
						" from (" + (int)center.getX() + "," + (int) center.getY() + ")" ;
				Point first = new Point(center.x, center.y + ((PinchGesture) action).getRadius());
				action.setManualReporterID(
						eventID = getInstance().addEvent(action.getDeviceForExecution(), description));
				if (eventID != -1) {
					ScreenImage screen = new ScreenImage();
					screen.setImage(action.getPreActionScreenShot());
					screen.setPinch(center, first, action.getType().equals(ActionType.PinchIn));
					getInstance().recordEvent(eventID, action.getDeviceForExecution(), screen);
				}

				Device dev = action.getDevice();
				DeviceActionRecorder rec = (DeviceActionRecorder) DialogRegistry
						.getInstance().find(
								((AbstractDevice) dev).getDeviceInfo()
										.getSerialNumber(),
								DialogKey.VideoUi);
				if (rec != null && center != null && first != null) {
					rec.setPinch(center, first, action.getType().equals(ActionType.PinchIn));
				}
			}
			break;
		case DoubleHome:
			// wait until we are in recents menu
			ThreadUtils.sleep(2000);
			
			reportActionRepeatable(action.getDevice(), "Click Recent Apps button",
					action.getDevice().getScreen(false).getImage(), false);
			getTableModel().fireTableRowsUpdated(0, getInstance().getTableModel().getRowCount());
			break;
		default:
			break;
		}
		if (action instanceof NoScreenDeviceAction)
			reportLogicalAction((NoScreenDeviceAction) action);
	}

	/**
	 * Adds the row with the pre-action screenshot. The stored id is what addLogicalScreenshot
	 * later uses to attach the after-action screen.
	 */
	private void reportLogicalAction(NoScreenDeviceAction action) {
		int id = getInstance().addEvent(action.getDeviceForExecution(),
				action.getActionDescription());
		action.setManualReporterID(id);
		if (id != -1) {
			ScreenImage screen = new ScreenImage();
			screen.setImage(action.getPreActionScreenShot());
			getInstance().recordEvent(id, action.getDeviceForExecution(), screen);
		}
	}

	/**
	 * A nonzero duration waits that many milliseconds on a new thread before capturing the screen.
	 * Zero captures at once on the calling thread.
	 */
	private void scheduleLogicalAction(NoScreenDeviceAction action) {
		int duration = action.getDurationActionTime();

		final ScreenImage screen = new ScreenImage();
		if (duration != 0) {
			final Runnable add = () -> {
				// wait for the action to finish
					ThreadUtils.sleep(duration);

					addLogicalScreenshot(action, screen);
				};

			new Thread(add, "Add logical action to report").start();
		} else {
			addLogicalScreenshot(action, screen);
		}
	}

	private void addLogicalScreenshot(NoScreenDeviceAction action, ScreenImage screen) {
		screen.setImage(action.getDevice().getScreen(true).getImage());
		getInstance().recordEvent(action.getManualReporterID(),
				action.getDeviceForExecution(), screen);
	}

	/**
	 * The label comes from the first non-empty source: web element text, id or name, then the
	 * locator label, then a path from the search element, then raw coordinates. A long click with
	 * no element found reads "Long click (120,340)".
	 */
	private void reportClick(DeviceAction action) {
		Point point = ((ActionData) action).getPoint();
		String description;
		ElementLocator preElementFromPoint = ((ActionData) action)
				.getPreNativeData();
		UiNode preElementFromSearch = ((ActionData) action)
				.getPreNativeSearchElement();
		WebDumpElement targetElm;
		String res, el;
		res = ((ActionData) action).getPreWebElement();
		targetElm = null;
		if (res != null)
			targetElm = WebDumpElement.deserialize(res);
		WebElementNode wN = ((ActionData) action).getPreWebSearchElement();

		BufferedImage screen = action.getPreActionScreenShot();
		description = action.getType().equals(ActionType.MouseMultiClick) ? "Double click "
				: (action.getType().equals(ActionType.LongMouseClick) ? "Long click "
						: "Click ");
		el = null;
		if (targetElm != null)
			el = elementLabel(targetElm);
		if (el == null || el.isEmpty()) {
			if (preElementFromPoint != null
					&& preElementFromPoint.getLabel() != null) {
				el = preElementFromPoint.getLabel();
			}
		}
		if (el == null || el.isEmpty()) {
			if (preElementFromSearch != null) {
				String path = AbstractArrayResource.getInstance().getLocator(preElementFromSearch);
				if (path != null)
					el = path;
			}
		}
		// present the action
		if (el == null || el.isEmpty()) {
			el = "(" + ((ActionData) action).getPoint().x + ","
					+ ((ActionData) action).getPoint().y
					+ ")";
		}
		description = description.concat(el);
		int eventID;
		action.setManualReporterID(eventID = getInstance().addEvent(action.getDeviceForExecution(), description));
		if (eventID != -1) {
			ScreenImage screenImage = new ScreenImage();
			screenImage.imageChanged = true;
			screenImage.setImage(screen);
			screenImage.highlightPoint = ((ActionData) action).getPoint();
			// In manual mode the highlight spans the full screenshot width, with a height chosen
			// to match the screenshot column's shape and centred on the click. For example, width
			// 1080 with column 200 and row height 100 gives ratio 2, h 540, and for y 700 the
			// rectangle (0,430,1080,540).
			if (ProductConfig.isManualMode()) {
				int w = screen.getWidth();
				int rowHeight = getPanel().getPanel().getTable().getRowHeight();
				double ratio = getPanel().getPanel().getTable().getScreenShotColumnWidth() / rowHeight;
				int h = (int) (w / ratio);
				int y = screenImage.highlightPoint.y;
				int y1 = y - h / 2;
				screenImage.setRectangle(new Rectangle(0, y1, w, h));
			} else if (wN != null)
				screenImage.setRectangle(wN.getBounds());
			else if (preElementFromPoint != null) { // we found the element we
													// clicked on
				screenImage.setRectangle(preElementFromPoint.getBounds());
			} else if (preElementFromSearch != null) {
				screenImage.setRectangle(preElementFromSearch.getBounds());
			} else {
				screenImage.setRectangle(((ActionData) action)
						.getImageRectangle());
			}
			getInstance().recordEvent(eventID, action.getDeviceForExecution(), screenImage);
			Device device = action.getDevice();
			DeviceActionRecorder p = (DeviceActionRecorder) DialogRegistry
					.getInstance().find(
							((AbstractDevice) device).getDeviceInfo()
									.getSerialNumber(),
							DialogKey.VideoUi);
			if (p != null) {
				p.setPoint(point);
			}

		}
	}

	/**
	 * Prefers visible text, then id, then name. An empty result makes reportClick try the other
	 * label sources.
	 */
	private String elementLabel(WebDumpElement elm) {
		String res = "";
		if (elm.text != null && !elm.text.isEmpty())
			res = elm.text;
		else if (elm.id != null && !elm.id.isEmpty())
			res = elm.id;
		else if (elm.name != null && !elm.name.isEmpty())
			res = elm.name;
		return res;
	}

	/**
	 * Only these eight keys are labelled. Others return null, and doBeforeAction then adds no row.
	 */
	private String keyLabel(KeyEvent ke) {
		String description = null;
		switch (ke.getKeyCode()) {
		case KeyEvent.VK_ENTER:
			description = "Enter";
			break;
		case KeyEvent.VK_ESCAPE:
			description = "Back";
			break;
		case KeyEvent.VK_PAGE_UP:
			description = "Menu";
			break;
		case KeyEvent.VK_HOME:
			description = "Home";
			break;
		case KeyEvent.VK_F3:
			description = "Start call";
			break;
		case KeyEvent.VK_F4:
			description = "End call";
			break;
		case KeyEvent.VK_F5:
			description = "Search";
			break;
		case KeyEvent.VK_F7:
			description = "Power";
			break;
		}
		return description;
	}

	@Override
	public void doAfterAction(DeviceAction action) {
		if (!isReporting() || !action.forReporter)
			return;
		if (action instanceof NoScreenDeviceAction)
			scheduleLogicalAction((NoScreenDeviceAction) action);
	}

	@Override
	public void actionQueued(DeviceAction action) {
	}

	/**
	 * Builds a single report from the active model's rows, so at least one row is needed. The
	 * device details come from the first device of that model. Each step's screenshot is saved as
	 * img.<eventId>.<serial>.PNG under resources/images.
	 */
	private List<Report> buildReports(File reportPath) {

		List<Report> reports = new ArrayList<Report>();

		ArrayList<DeviceRow> rowsData = tableModel.getRowsData();

		// The duration runs from the first row's creation to the last row's update, padded as
		// HH:mm:ss. For example, 3723000 ms gives "01:02:03".
		String totalDuration = DurationFormatUtils.formatDuration(
				rowsData.get(rowsData.size() - 1).updatedAt
						- rowsData.get(0).createdAt, TIME_FORMAT, true);

		Report report = new Report();
		report.setTitle(getTestName());
		report.setStatus("OK");
		report.setDuration(totalDuration);

		report.setTitle(getTestName());

		TestExecSummary summary = report.getTestExecSummary();

		summary.setStatus("OK");
		summary.setTimezone(TimeZone.getDefault().getDisplayName());
		summary.setRunStarted(new Date(rowsData.get(0).createdAt).toString());
		summary.setRunCompleted(new Date(rowsData.get(
				rowsData.size() - 1).updatedAt).toString());
		summary.setTotalDuration(totalDuration);

		summary.setTestedApplication(getAppTitle());
		summary.setProjectPath(getProjectPath().toString());

		summary.setUser(System.getProperty("user.name"));

		try {
			summary.setMachineName(InetAddress.getLocalHost()
					.getHostName());
		} catch (UnknownHostException e) {
			summary.setMachineName("N/A");
		}

		Device device = tableModel.getDevices().iterator().next();
		DeviceGenericInfo info = DeviceInfoCache.getInstance()
				.getOrCreateDeviceInfo(device);
		DeviceSummary deviceSum = new DeviceSummary();

		deviceSum.setName(device.getDeviceInfo().getName());
		deviceSum.setOperatingSystem(info.getOs());
		deviceSum.setModel(info.getModel());
		deviceSum.setManufacturer(info.getManufacture());
		deviceSum.setVersion(info.getVersion());
		deviceSum.setScreenSize(info.getScreenSize());
			deviceSum.setSerialNumber(info.getSerialNumber());
		summary.setDeviceSummary(deviceSum);
		File imagesDir = new File(
				new File(reportPath, "resources"), "images");

		

		imagesDir.mkdirs();

		int idx = 0;
		// Create results
		for (DeviceRow row : rowsData) {

			ReportResult reportResult = new ReportResult();
			reportResult.setTitle(row.getDescription());
			reportResult.setStatus("OK");
			reportResult.setStepIndex("" + (++idx));
			reportResult.setRunStarted(new Date(row.createdAt)
					.toString());

			for (Map.Entry entry : row.devices.entrySet()) {

				// Entries with a null key or value are skipped. When a row holds several screens,
				// the last one processed decides the status and the screenshot path.
				if (entry.getKey() == null || entry.getValue() == null) {
					continue;
				}

				ScreenImage screen = (ScreenImage) entry.getValue();

				if (screen.isSuccess()) {
					reportResult.setStatus("OK");
				} else {
					reportResult.setStatus("FAILED");
				}

				reportResult.setTotalDuration("");

				File imageFile = new File(imagesDir, "img."
						+ row.eventId + "."
						+ info.getSerialNumber() + ".PNG");

				screen.save(imageFile, true);

				// Paths inside the report folder are stored relative to it, so
				// ".../test2/resources/images/img.5.X.PNG" becomes "resources/images/img.5.X.PNG".
				if (imageFile.getAbsolutePath().startsWith(
						reportPath.getAbsolutePath()))
					reportResult.setScreenshotPath(imageFile
							.getAbsolutePath().substring(
									reportPath.getAbsolutePath().length() + 1));
				else
					reportResult.setScreenshotPath(imageFile
							.getAbsolutePath());
			}
			report.getReportResults().add(reportResult);
		}
		reports.add(report);
		return reports;

	}
	
	/**
	 * Returns the first latest-list entry, whose toString becomes the project path, or "Untitled"
	 * on any failure.
	 */
	private Object getProjectPath() {
		try {
			return reportPanel.getPanel().getToolBar()
					.getOpenButton().getLatestList().getItems()
					.get(0);
		} catch (Exception ex) {
			return "Untitled";
		}
	}

	public ReportTableModel getTableModel() {
		return tableModel;
	}

	public void setTableModel(ReportTableModel tableModel) {
		this.tableModel = tableModel;
	}

	/**
	 * A device missing from the map leaves tableModel null, after which isReporting throws.
	 */
	public void selectDevice(Device selectedDevice) {
		tableModel = reportPanel.getPanel().getTable().modelsByDevice.get(selectedDevice);
	}

}
