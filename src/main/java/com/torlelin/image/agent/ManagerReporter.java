/*
 * Publishes test results to a reporting server whose address comes from the manager.url studio
 * property. publishTestResult creates a test session and records its id and report URL.
 * generateHeadlessReports later reuses that id to attach properties and a zip of the execution
 * result folder. Both skip publishing when reporting is disabled or the URL is empty, drop the
 * password and accessKey keys from the supplied properties, and take credentials from
 * loadCredentials.
 */
package com.torlelin.image.agent;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.config.ProductConfig;
import com.torlelin.image.agent.cloudserver.CloudServerConfig;
import com.torlelin.image.agent.cloudserver.simcard.CloudServerCache;
import com.torlelin.image.agent.report.PropertiesReport;
import com.torlelin.imagestudio.ConnectionInfo;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.manager.api.ManagerFileType;
import com.torlelin.manager.api.ManagerPublisher;
import com.torlelin.manager.api.ManagerPublisherFactory;
import com.torlelin.manager.api.TestSessionFactory;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ManagerReporter {
	private static final Logger log = Logger.getLogger(ManagerReporter.class.getName());
	public String getManagerTestId() {
		return managerTestId;
	}

	public void setManagerTestId(String managerTestId) {
		this.managerTestId = managerTestId;
	}

	public String getReportUrl() {
		return reportUrl;
	}

	public void setReportUrl(String reportUrl) {
		this.reportUrl = reportUrl;
	}

	public boolean isAddData() {
		return addData;
	}

	public void setAddData(boolean addData) {
		this.addData = addData;
	}

	public boolean isReportingDisabled() {
		return reportingDisabled;
	}

	public void setReportingDisabled(boolean reportingDisabled) {
		this.reportingDisabled = reportingDisabled;
	}

	/**
	 * When true, canPublish refuses every publish.
	 */
	private boolean reportingDisabled = false;
	/**
	 * Set by publishTestResult and passed to the session in generateHeadlessReports.
	 */
	private String managerTestId = null;
	private String reportUrl = null;
	/**
	 * Must be true for generateHeadlessReports to publish anything.
	 */
	private boolean addData = false;



	/**
	 * Returns null without contacting the server when publishing is off. Otherwise it returns the
	 * managerTestId field, which keeps its earlier value, possibly null, if creating the session
	 * throws. Values are stored through String.valueOf, so a null value becomes the text "null".
	 */
	public String publishTestResult(Map<String, Object> properties) {
		if (!canPublish()) {
			return null;
		}
		String baseUrl = StudioConfiguration.getInstance().getProperty("manager.url");
		ReportCredentials credentials = loadCredentials();
		HashMap<String, String> props = new HashMap<>();
		if (properties != null) {
			for (String key : properties.keySet()) {
				if ("password".equalsIgnoreCase(key)) continue;
				if ("accessKey".equalsIgnoreCase(key)) continue;
				props.put(key, String.valueOf(properties.get(key)));
			}
		}
		try {
			log.info("push to the reporting server: " + props);
			if (!props.containsKey("testName")) {
				log.warn("No test name");
				// Used as the session name when testName is missing.
				props.put("testName", "Untitiled");
			}

			// With access-key auth the stored auth is sent as the access key and the password is
			// null; otherwise it is sent as the password.
			ManagerPublisher publisher = ManagerPublisherFactory.create(
					TestSessionFactory.create(props.get("testName"))
					.setUrl(baseUrl)
					.setUsername(credentials.getUsername())
					.setPassword(credentials.isAccessKeyAuth() ? null : credentials.getAuth())
					.setProject(credentials.getProjectName())
					.setAccessKey(credentials.isAccessKeyAuth() ? credentials.getAuth() : null)
			);
			publisher.addProperties(props);
			managerTestId = publisher.getTestSession().getManagerTestId();
			reportUrl = buildBaseUrl(baseUrl)
					+ "/#/test/"
					+ managerTestId;
			log.info("Test URL: " +  reportUrl);
		} catch (Exception e) {
			log.warn("Unable to publish result to reports", e);
		}
		return managerTestId;
	}

	private boolean canPublish() {
		if (reportingDisabled) return false;
		String baseUrl = StudioConfiguration.getInstance().getProperty("manager.url");
		if (baseUrl == null || baseUrl.isEmpty()) {
			return false;
		}
		return true;
	}

	private String buildBaseUrl(String baseUrl) {
		if (baseUrl.toLowerCase().startsWith("http://") || baseUrl.toLowerCase().startsWith("https://")) {
			return baseUrl;
		} else {
			int pre = baseUrl.lastIndexOf(':');
			if (pre < 0) {
				return "http://" + baseUrl;
			}
			if ("443".equals(baseUrl.substring(pre + 1))) {
				return "https://" + baseUrl.substring(0, pre);
			}
			return "http://" + baseUrl;
		}
	}


	/**
	 * Builds credentials from the cloud server configuration; with no configuration every field is
	 * null and access-key auth is false. The access-key flag comes from isRecording(). Only
	 * without access-key auth is the auth decrypted, keeping the stored text if decryption fails,
	 * and the project name looked up from a non-empty login project id.
	 */
	public ReportCredentials loadCredentials() {
		ConnectionInfo configuration = new CloudServerConfig().getConfiguration();
		String userName = null;
		String auth = null;
		boolean accessKeyAuth = false;
		String projectName = null;
		if (configuration != null) {
			userName = configuration.getUserName();
			accessKeyAuth = configuration.isRecording();
			auth = configuration.getAuth();
			if (!accessKeyAuth) {
				try {
					if (auth != null) {
						auth = EncryptUtils.decrypt(auth, "ENCRYPTION_KEY_PLACEHOLDER");
					}
				} catch (Exception e) {
					if (ProductConfig.macGridMode) {
						log.debug("Could not decrypt password. Assuming plain password");
					} else {
						log.error("Could not decrypt password", e);
					}
				}
				String projectId = configuration.getLoginProjectId();
				if (projectId != null && !projectId.isEmpty()) {
					projectName = CloudServerCache.CACHE.getCloudServerConnectivityInfo().getProjectNameById(configuration.getLoginProjectId());
				}
			}
		}

		ReportCredentials reportCredentials = new ReportCredentials();
		reportCredentials.setUsername(userName);
		reportCredentials.setAuth(auth);
		reportCredentials.setAccessKeyAuth(accessKeyAuth);
		reportCredentials.setProjectName(projectName);
		return reportCredentials;
	}

	/**
	 * Zips the log directory into the result folder first, which happens even when publishing is
	 * skipped. It publishes only if canPublish passes and addData is set. It then adds status,
	 * duration and start time, opens a session under the existing managerTestId, uploads
	 * properties and a zip of the result folder, and puts the test URL into commandStatus. Returns
	 * true only once the zip has been uploaded.
	 */
	boolean generateHeadlessReports(String executionResultDirectoryPath,
									PropertiesReport propertiesReport,
									Map<String, Object> properties,
									CommandStatus commandStatus,
									boolean success,
									double duration,
									long startTime
									) {
		File executionResultDir = new File(executionResultDirectoryPath);
		boolean published = false;
		if (executionResultDir.exists() && executionResultDir.isDirectory()) {
			File logDirectory = AppConfiguration.getConfigurationFile();
			try {
				FileUtils.zipDirectory(logDirectory, new File(executionResultDir, "headless.logs.zip"));
			} catch (Exception e) {
				log.warn("Unable to zip log folder", e);
			}
		}
		String baseUrl = StudioConfiguration.getInstance().getProperty("manager.url");
		log.info("Headless generate reports. url: " + baseUrl + ", add data: " + addData);
		if (!canPublish() || !addData) {
			return false;
		}
		ReportCredentials credentials = loadCredentials();

		Properties props = propertiesReport.getProperties();
		if (properties != null) {
			for (String key : properties.keySet()) {
				if ("password".equalsIgnoreCase(key)) continue;
				if ("accessKey".equalsIgnoreCase(key)) continue;
				// A testname key, in any case, is stored as name, with its value not converted to
				// a string.
				if ("testname".equalsIgnoreCase(key)) {
					props.put("name", properties.get(key));
					continue;
				}
				props.put(key, String.valueOf(properties.get(key)));
			}
		}
		props.put("status", success ? "pass" : "fail");
		// The cast truncates, e.g. 12.9 becomes "12".
		props.put("duration", "" + ((int) duration));
		// A zero or negative startTime leaves the startTime property out.
		if (startTime > 0) {
			props.put(
					"startTime",
					new SimpleDateFormat("yyyyMMdd'T'HHmmssZ", Locale.ENGLISH).format(new Date(startTime)));
		}
		ManagerPublisher publisher = null;
		File zipFile = null;
		try {
			log.info("push to the reporting server: " + props);
			if (!props.containsKey("name")) {
				log.warn("No test name");
				props.setProperty("name","Untitiled");
			}

			publisher = ManagerPublisherFactory.create(
					TestSessionFactory.create(propertiesReport.getProperties().getProperty("name"))
							.setUrl(baseUrl)
							.setUsername(credentials.getUsername())
							.setPassword(credentials.isAccessKeyAuth() ? null : credentials.getAuth())
							.setProject(credentials.getProjectName())
							.setAccessKey(credentials.isAccessKeyAuth() ? credentials.getAuth() : null)
							.setManagerTestId(managerTestId)
			);
			// Returns false here; the finally block still calls waitForPublish.
			if (!publisher.isCurrentSessionValid()) {
				log.warn("failed to create test: url: " + baseUrl + ", test name: " + props.get("name"));
				return false;
			}
			publisher.addProperties(propertiesReport.getPropertiesMap());
			if (executionResultDir.exists() && executionResultDir.isDirectory()) {
				zipFile = TempFileManager.getInstance().findOrCreateTempFile("testdata", ".zip", null, true);
				FileUtils.zip(executionResultDir, zipFile);
				publisher.addFile(zipFile, ManagerFileType.zip);
				commandStatus.setText(buildBaseUrl(baseUrl) + "/#/test/" + publisher.getTestSession().getManagerTestId());
				published = true;
			}
		} catch (Exception e) {
			log.warn("Unable to publish result to reports", e);
		} finally {
			// Waits for the publisher whenever one was created, including after the early return
			// above, before the temp zip is removed.
			if (publisher != null) {
				publisher.waitForPublish();
			}
			if (zipFile != null) {
				// If the zip can't be deleted now, it is scheduled for deletion when the JVM
				// exits.
				if (!zipFile.delete()) {
					zipFile.deleteOnExit();
				}
			}
		}
		return published;
	}
}
