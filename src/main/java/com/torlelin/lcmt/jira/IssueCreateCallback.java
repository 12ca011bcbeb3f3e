/*
 * Receives the outcome of an issue submission and reports it through a two-slot results array
 * shared with JiraConnector.updateOrCreateEntity: slot 0 gets the new issue key and slot 1 an
 * error message. On creation it attaches the PDF report when report.path is set. It then attaches
 * a log file and a PNG screenshot for each serial listed under include.devices.log and
 * include.devices.screenshot. A failed report attachment ends the callback early with slot 0 left
 * null, while a failure for a single device is only logged and does not stop the key from being
 * recorded.
 */
package com.torlelin.lcmt.jira;

import com.atlassian.jira.rest.client.NullProgressMonitor;
import com.atlassian.jira.rest.client.domain.Issue;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.screen.Screen;
import com.torlelin.utils.TempFileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

import javax.imageio.ImageIO;

class IssueCreateCallback implements IssueSubmitListener {
    final Map properties;
    final File pdfReport;
    /**
     * Index 0 holds the issue key on success and index 1 the failure text; the caller allocates it
     * with length 2.
     */
    final String[] results;
    final JiraConnector connector;

    IssueCreateCallback(JiraConnector connector, Map properties, File pdfReport, String[] results) {
        this.connector = connector;
        this.properties = properties;
        this.pdfReport = pdfReport;
        this.results = results;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onIssueCreated(Issue issue) {
        try {
            JiraConnector.log.info(connector.getToolName() + ": Created issue " + issue.getKey());

            // JiraConnector puts report.path only when the report is included, so its presence
            // alone decides whether pdfReport is uploaded.
            if (properties.containsKey("report.path")) {
                connector.client.getIssueClient().addAttachment(new NullProgressMonitor(), issue.getAttachmentsUri(), new FileInputStream(pdfReport), pdfReport.getName());
                JiraConnector.log.info(connector.getToolName() + ": Attached pdf report to issue " + issue.getKey());
            }
        } catch (Exception e) {
            JiraConnector.log.error(connector.getToolName() + ": Could not attach report file");

            // Leaving results[0] null makes updateOrCreateEntity throw with this message, even
            // though the issue was created.
            results[1] = "Issue " + issue.getKey() + " created, but report attachment failed.";

            return;
        }

        if (properties.containsKey("include.devices.log")) {
            for (String serial : IssueCreator.toStringList(properties.get("include.devices.log"))) {
                try {
                    Device requestedDevice = DeviceManager.getInstance().findDeviceBySerial(serial);
                    // Device names are made file-safe by turning each non-alphanumeric character
                    // into an underscore, e.g. "Galaxy S7 (1234)" becomes "Galaxy_S7__1234_".
                    File logFile = TempFileManager.getInstance().findOrCreateTempFile("device_log_" + requestedDevice.getFullName().replaceAll("[^a-zA-Z0-9]", "_"), ".log", null, true);
                    logFile.delete();
                    // A false result becomes an exception, so the catch below logs it and moves on
                    // to the next serial.
                    if (!requestedDevice.hasApp(logFile.getAbsolutePath())) {
                        throw new RuntimeException("Failed to save device log");
                    }
                    connector.client.getIssueClient().addAttachment(new NullProgressMonitor(), issue.getAttachmentsUri(), new FileInputStream(logFile), logFile.getName());
                    JiraConnector.log.info(connector.getToolName() + ": Attached device log for device " + serial + " to issue " + issue.getKey());
                } catch (Exception e) {
                    JiraConnector.log.error(connector.getToolName() + ": Could not attach log file for device " + serial);
                }
            }
        }

        if (properties.containsKey("include.devices.screenshot")) {
            for (String serial : IssueCreator.toStringList(properties.get("include.devices.screenshot"))) {
                try {
                    Device requestedDevice = DeviceManager.getInstance().findDeviceBySerial(serial);
                    Screen screen;
                    if ((screen = requestedDevice.getScreen(false)) == null) {
                        throw new RuntimeException("Failed to get screen");
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The screen image is encoded to PNG in memory and read back as a stream, so
                    // the upload needs no temp file.
                    ImageIO.write(screen.getImage(), "png", out);
                    ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
                    connector.client.getIssueClient().addAttachment(new NullProgressMonitor(), issue.getAttachmentsUri(), in, "device_screen_" + requestedDevice.getFullName().replaceAll("[^a-zA-Z0-9]", "_") + ".png");
                    JiraConnector.log.info(connector.getToolName() + ": Attached screenshot for device " + serial + " to issue " + issue.getKey());
                } catch (Exception e) {
                    JiraConnector.log.error(connector.getToolName() + ": Could not attach screenshot for device " + serial);
                }
            }
        }

        // Reached only when the report step succeeded; failures for single devices above don't
        // prevent it.
        results[0] = issue.getKey();
    }

    @Override
    public void onProgressMessage(String s) {
    }

    @Override
    public void onSubmitted(boolean b, String s) {
        if (!b) {
            // Only slot 1 is written here, so this message is what updateOrCreateEntity reports if
            // no key was recorded.
            results[1] = s;

            JiraConnector.log.warn(connector.getToolName() + ": Operation failed: " + s);
        } else {
            JiraConnector.log.info(connector.getToolName() + ": Operation finished successfully");
        }
    }
}
