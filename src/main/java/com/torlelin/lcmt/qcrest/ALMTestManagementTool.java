/*
 * Adapts an ALM REST client to the application's test-tool interface. Fetching, attaching,
 * connecting and disconnecting all go through one QCRestClient. doConnect logs into the domain and
 * project that the secondary login controller stored as resources. updateOrCreateEntity applies a
 * map of string settings to an existing test run. It validates the operation and run id, can
 * switch domain and project, and attaches the PDF report. It then sets run fields from keys
 * starting with "field." and attaches device logs and screenshots. getSecondaryLoginController
 * swaps out the previous controller, so only the newest one listens for connection changes.
 */
package com.torlelin.lcmt.qcrest;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.screen.Screen;
import com.torlelin.lcmt.connect.ConnectionParams;
import com.torlelin.lcmt.connect.ConnectionState;
import com.torlelin.lcmt.connect.ui.LoginController;
import com.torlelin.lcmt.jira.IssueCreator;
import com.torlelin.lcmt.testtool.AttachableTool;
import com.torlelin.lcmt.testtool.BaseTestTool;
import com.torlelin.lcmt.testtool.EntityQuery;
import com.torlelin.lcmt.ui.dialogs.LoginRequest;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ALMTestManagementTool extends BaseTestTool implements AttachableTool {
	/**
	 * The login controller uses this same instance through getClient, so its domain and project
	 * logins change what this tool works on.
	 */
	private final QCRestClient client = new QCRestClient();

	/**
	 * Remembered so that the previous controller can be unregistered as a connection listener when
	 * a new one is created.
	 */
	private ALMSecondaryLoginController currentSecLogCtrl;

	private static final Logger log = Logger.getLogger(ALMTestManagementTool.class);

	@Override
	public void attach(Entity entity, File file) {
		client.attach(entity, file);
	}

	@Override
	public List<Entity> fetch(EntityQuery query) {
		return client.fetch(query);
	}

	@Override
	public String getToolName() {
		return "Application Lifecycle Management";
	}

	@Override
	public String getVendorName() {
		return "HP";
	}

	@Override
	public void doConnect(ConnectionParams params) {
		client.connect(params);
		// The domain is entered before the project, using whatever selection was last stored as
		// resources.
		client.loginDomain(getResource(ALMSecondaryLoginController.DOMAIN_FIELD_ID));
		client.loginProject(getResource(ALMSecondaryLoginController.PROJECT_FIELD_ID));
	}

	@Override
	public void doDisconnect() {
		client.disconnect();
	}

	/**
	 * Lombok's SneakyThrows lets the checked Exceptions below escape without a throws clause, so
	 * callers receive them unwrapped.
	 */
	@Override
	@SneakyThrows
	public String updateOrCreateEntity(
			Map<String, String> parentUIData,
			String reportRoot) {
		File index = new File(reportRoot, "index.pdf");
		String operation = parentUIData.get("operation");
		// Checks run in order: operation present, operation exactly update_test_run, run.id not
		// null or empty. Each check happens before the client is touched, and a failure throws.
		if (operation == null) {
			throw new Exception("operation property must be specified.");
		}
		if (!operation.equals("update_test_run")) {
			log.error("ALM: " + "Currently only 'update_test_run' operation is supported for this tool.");
			throw new Exception("Currently only 'update_test_run' operation is supported for this tool.");
		}
		String runId = parentUIData.get("run.id");
		if (StringUtils.isEmpty(runId)) {
			log.error("ALM: " + "run.id property must be specified.");
			throw new Exception("run.id property must be specified.");
		}
		// The domain is switched before the project, in the same order as doConnect.
		if (parentUIData.containsKey("tool.connection.domain")) {
			String domain = parentUIData.get("tool.connection.domain");
			client.loginDomain(domain);
			log.info("ALM: Domain: " +domain);
		}
		if (parentUIData.containsKey("tool.connection.project")) {
			String project = parentUIData.get("tool.connection.project");
			client.loginProject(project);
			log.info("ALM: Project: " + project);
		}
		// The report is attached unless include.report is exactly "false"; a missing key or any
		// other value includes it. A missing index.pdf then aborts the call before any run fields
		// are set.
		if (!"false".equals(parentUIData.get("include.report"))) {
			if (!index.isFile()) {
				String message = "Could not find index.pdf file. You must use PDF reporter to attach it to external tool.";
				log.error("ALM: " + message);
				throw new Exception(message);
			}
			client.attachToRun(runId, index.getAbsolutePath());
			log.info("ALM: " + "Attached pdf report");
		}
		for (Map.Entry<String, String> e: parentUIData.entrySet()) {
			if (e.getKey().toString().startsWith("field.")) {
				// For example, key field.status with value Passed leads to updateField(runId,
				// "status", "Passed"). Fields are set in the map's iteration order.
				String shortFN = e.getKey().toString().substring("field.".length());
				String value = e.getValue().toString();
				client.updateField(runId, shortFN, value);
				log.info("ALM: " + "Set " + shortFN + ": \"" + value + "\"");
			}
		}
		if (parentUIData.containsKey("include.devices.log")) {
			Iterable<String> deviceIds = IssueCreator.toStringList(parentUIData.get("include.devices.log"));
			// Each device is handled on its own; an exception is logged and the loop moves on, so
			// one failing device does not stop the others or the call.
			for (String deviceId : deviceIds) {
				try {
					Device d = DeviceManager.getInstance().findDeviceBySerial(deviceId);

					// Characters other than ASCII letters and digits in the device name become
					// underscores; for example, "Pixel 7 (A)" gives device_log_Pixel_7__A_.
					File attachmentFile = TempFileManager.getInstance().findOrCreateTempFile("device_log_" + d.getFullName().replaceAll("[^a-zA-Z0-9]", "_"), ".log", null, true);
					// Only the file's path is kept; the file is deleted, and hasApp is then called
					// with that path, where a false result counts as failure.
					attachmentFile.delete();

					if (!d.hasApp(attachmentFile.getAbsolutePath())) {
						throw new RuntimeException("Failed to save device log");
					}
					client.attachToRun(runId, attachmentFile.getAbsolutePath());
					log.info("ALM: Attached device log for device " + deviceId);
				}
				catch (Exception e) {
					log.error("ALM: Could not attach log file for: " + deviceId);
				}
			}
		}
		if (parentUIData.containsKey("include.devices.screenshot")) {
			Iterable<String> deviceIds = IssueCreator.toStringList(parentUIData.get("include.devices.screenshot"));
			for (String deviceId : deviceIds) {
				try {
					Device d = DeviceManager.getInstance().findDeviceBySerial(deviceId);
					Screen screen;
					// A null screen fails only this device, and the error is logged by the catch
					// below.
					if ((screen = d.getScreen(false)) == null) throw new RuntimeException("Failed to get screen");
					File attachmentFile = TempFileManager.getInstance().findOrCreateTempFile("device_screen_" + d.getFullName().replaceAll("[^a-zA-Z0-9]", "_"), ".png", null, true);

					ImageIO.write(screen.getImage(), "png", attachmentFile);

					client.attachToRun(runId, attachmentFile.getAbsolutePath());
					log.info("ALM: Attached screenshot for device " + deviceId);
				}
				catch (Exception e) {
					log.error("ALM: Could not attach screenshot for: " + deviceId);
				}
			}
		}
		log.info("ALM: Operation finished");
		// Returns null on success; validation and report failures are thrown, while device
		// failures are only logged.
		return null;
	}

	@Override
	public LoginController getSecondaryLoginController(LoginRequest view) {
		removeConnectionListener(currentSecLogCtrl);
		currentSecLogCtrl =
				new ALMSecondaryLoginController(
						this,
						view,
						client.getCurrentDomainName(),
						client.getCurrentProjectName());
		addConnectionListener(currentSecLogCtrl);
		return currentSecLogCtrl;
	}

	@Override
	public ConnectionState getConnectionState() {
		// Only two states are reported: CONNECTED when the client says it is connected, IDLE
		// otherwise.
		return client.isConnected() ?
				ConnectionState.CONNECTED : ConnectionState.IDLE;
	}

	public QCRestClient getClient() {
		return client;
	}
}
