/*
 * Gathers diagnostics for a support request into a fresh temporary directory and zips that
 * directory to the requested path. The device-side captures (screenshot, device log, cloud agent
 * logs, displayed HTML) run only for a device in debug mode. After them come cloud support data,
 * an iOS crash report, a summary text file, application log files, the configuration file, and an
 * optional binary and project copy. Each step catches its own failures, logs them and appends a
 * line to an error log inside the temporary directory, so one failing source does not stop the
 * rest and the failure lands in the archive. Progress goes to an optional listener as numbered
 * stages from 1 to 10, and resolveZipPath and generateFileName build the output path.
 */
package com.torlelin.utils;

import com.torlelin.config.ProductConfig;
import com.torlelin.image.agent.InternalException;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.ios.ExperideviceLibrary;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.imagestudio.ConnectionInfo;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.licenseutil.FeatureLicenseManager;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.licenseutil.LicenseUtils;
import com.torlelin.recorder.ScreenViews;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import jsystem.utils.TimeUtils;

import lombok.SneakyThrows;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.python.jline.internal.Log;

public abstract class SupportData {

    protected static final Logger _log = Logger.getLogger(SupportData.class);

    @SneakyThrows
    public static void collect(boolean includeApplicationBinaryFile, File zipFile, File applicationBinaryFile, Device device, String faultDescription,
            String repoducingScenario, String currentResults, ProgressListener progressListener, boolean includeCloudSupportData, boolean onlyLatestLogs, boolean includeDeviceLog,
            boolean includeHTMLContent) {
        final boolean listenerEnabled = progressListener != null;
        // Everything placed here ends up in the archive; the directory is removed in the finally
        // block at the end.
        File tempDir = TempFileManager.getInstance().newTempDirectory();
        String strVersion = ProductConfig.pname + ProductConfig.getModeDescription() + " v" + LicenseUtils.getLicenseHolder().getVersion();
        String strOS = System.getProperty("os.name");
        File configurationFile = new File(AppConfiguration.getConfigurationFile(), "app.properties");
        File projectFile = ProjectModel.getInstance().getProject().getBaseDirectory();
        File logDir = AppConfiguration.getConfigurationFile();
        File mediaZipFile = null;
        // The screenshot archive goes in the project's support folder and is named by the current
        // time, with colons replaced by underscores because Windows does not allow colons in file
        // names. initialZipFileOfProject keeps this path for the manual-mode cleanup at the end.
        final File initialZipFileOfProject = mediaZipFile = new File(new File(projectFile, "support"),
                TimeUtils.convertLongToDateString(System.currentTimeMillis()).replaceAll(":", "_") + ".zip");
        // The error log is created before any capture because the helpers only append errors when
        // it is writable. Since it sits in tempDir, the recorded errors are zipped too.
        File errorLogFile = new File(tempDir, ".log");
        errorLogFile.createNewFile();
        String deviceLogContent = null;
        String htmlContent = null;
        // A null device, or one not in debug mode, skips all device captures; the cloud, crash
        // report and file steps still run.
        if (device != null && device.isDebugMode()) {
            mediaZipFile = captureScreen(device, progressListener, listenerEnabled, mediaZipFile, errorLogFile);
            if (includeDeviceLog) {
                deviceLogContent = fetchDeviceLog(device, progressListener, listenerEnabled, errorLogFile);
                // Agent logs are fetched only together with the device log, and only for a remote
                // device.
                if (device.getDeviceInfo().isRemote()) {
                    downloadCloudAgentLogs(device, progressListener, listenerEnabled, tempDir, onlyLatestLogs);
                }
            }
            if (includeHTMLContent) {
                htmlContent = fetchDisplayedHtml(device, progressListener, listenerEnabled, errorLogFile);
            }
        }
        if (includeCloudSupportData) {
            downloadCloudSupportData(progressListener, listenerEnabled, tempDir, onlyLatestLogs);
        }
        // The device passed here may be null; collectCrashReport checks for that itself.
        collectCrashReport(device, tempDir);
        if (listenerEnabled) {
            progressListener.setProgressStat(4, MessageBundle.getString("collect.Support.Progress.message3"));
        }
        DeviceGenericInfo deviceInfo = DeviceInfoCache.getInstance().getOrCreateDeviceInfo(device);
        String infoContent = "";
        infoContent = infoContent + "SeeTest Version: " + strVersion + '\n' + '\n';
        infoContent = infoContent + "Operating System: " + strOS + '\n' + '\n';
        if (device != null) {
            infoContent = infoContent + deviceInfo.toString() + '\n';
        }
        infoContent = infoContent + "Date: " + new Date();
        infoContent = infoContent + "Supported Features:" + '\n';
        // Lists the names of the active licensed features, each followed by ", ".
        for (LicenseFeature feat : LicenseFeature.values()) {
            if (FeatureLicenseManager.getInstance().getActiveFeatureIds().contains(feat)) {
                infoContent = infoContent + feat.name() + ", ";
            }
        }
        infoContent = infoContent + "\n\nScenario: " + faultDescription + '\n' + '\n';
        infoContent = infoContent + "Expected Results: " + repoducingScenario + '\n' + '\n';
        infoContent = infoContent + "Actual Results: " + currentResults;
        File infoFile = new File(tempDir, "information.txt");
        try {
            infoFile.createNewFile();
            // Splitting on newline and writing the parts as lines makes the file use the
            // platform's own line separator.
            org.apache.commons.io.FileUtils.writeLines(infoFile, Arrays.asList(infoContent.split("\n")));
        } catch (Exception e) {
            _log.error("Can't write info file", e);
            jsystem.utils.FileUtils.append(errorLogFile.getAbsolutePath(), "Error writing info file: " + e.getMessage() + "\n");
        }
        // An empty or missing device log produces no device.log file; the HTML page below follows
        // the same rule.
        if (deviceLogContent != null && !deviceLogContent.isEmpty()) {
            File deviceLogFile = new File(tempDir, "device.log");
            try {
                deviceLogFile.createNewFile();
                org.apache.commons.io.FileUtils.writeStringToFile(deviceLogFile, deviceLogContent);
            } catch (Exception e) {
                _log.error("Can't write log file", e);
                jsystem.utils.FileUtils.append(errorLogFile.getAbsolutePath(), "Error writing device log file: " + e.getMessage() + "\n");
            }
        }
        if (htmlContent != null && !htmlContent.isEmpty()) {
            File htmlFile = new File(tempDir, "displayedPage.html");
            try {
                htmlFile.createNewFile();
                org.apache.commons.io.FileUtils.writeStringToFile(htmlFile, htmlContent);
            } catch (Exception e) {
                _log.error("Can't write log file", e);
                jsystem.utils.FileUtils.append(errorLogFile.getAbsolutePath(), "Error writing device log file: " + e.getMessage() + "\n");
            }
        }
        try {
            if (listenerEnabled) {
                progressListener.setProgressStat(5, MessageBundle.getString("collect.Support.Progress.message4", "Log files"));
            }
            // The base filter takes regular files whose name starts with the product name or ends
            // in .log.
            IOFileFilter fileFilter = FileFilterUtils.suffixFileFilter(".log");
            IOFileFilter filter = FileFilterUtils.or(FileFilterUtils.prefixFileFilter(ProductConfig.pname), fileFilter);
            // FileFileFilter.FILE also keeps copyDirectory from descending into subfolders, so
            // only top-level files of logDir are taken.
            filter = FileFilterUtils.and(FileFileFilter.FILE, filter);
            IOFileFilter oldLogs = filter;
            if (onlyLatestLogs) {
                // Matches rotated logs named as the product name, followed by digits, commas or
                // hyphens, then .log.
                RegexFileFilter logFileFilter = new RegexFileFilter("^" + ProductConfig.pname + "[0-9,-]+\\.log$");
                File[] files = logDir.listFiles((java.io.FileFilter) logFileFilter);
                File newestLogFile = null;
                File secondNewestLogFile = null;
                LastModifiedFileComparator modifiedCompare = new LastModifiedFileComparator();
                if (files != null) {
                    // One pass keeps the two most recently modified files. Example with
                    // modification times 5, 9, 7: newest becomes 5. Then 9 is newer, so second
                    // becomes 5 and newest 9. Then 7 is older than 9 but newer than 5, so second
                    // becomes 7.
                    for (File file : files) {
                        if (newestLogFile == null) {
                            newestLogFile = file;
                        } else if (modifiedCompare.compare(newestLogFile, file) < 0) {
                            secondNewestLogFile = newestLogFile;
                            newestLogFile = file;
                        } else if (secondNewestLogFile == null || (modifiedCompare.compare(secondNewestLogFile, file) < 0)) {
                            secondNewestLogFile = file;
                        }
                    }
                }
                if (newestLogFile != null) {
                    org.apache.commons.io.FileUtils.copyFileToDirectory(newestLogFile, tempDir);
                    // The second newest is added only when the newest is under 2 MiB (2,097,152
                    // bytes), which gives earlier context when the current log is short.
                    if (org.apache.commons.io.FileUtils.sizeOf(newestLogFile) < 1024L * 1024L * 2L && (secondNewestLogFile != null)) {
                        org.apache.commons.io.FileUtils.copyFileToDirectory(secondNewestLogFile, tempDir);
                    }
                }
                // Keeps the rotated logs out of the bulk copy below, so only the one or two chosen
                // above are included.
                filter = FileFilterUtils.and(FileFilterUtils.notFileFilter(logFileFilter), filter);
                oldLogs = filter;
            }
            // The final true keeps the original modification dates on the copies.
            org.apache.commons.io.FileUtils.copyDirectory(logDir, tempDir, oldLogs, true);
            if (listenerEnabled) {
                progressListener.setProgressStat(6, MessageBundle.getString("collect.Support.Progress.message4", configurationFile.getName()));
            }
            com.torlelin.imagestudio.model.FileUtils.copyFile(configurationFile, new File(tempDir, configurationFile.getName()));
            if (applicationBinaryFile != null) {
                if (listenerEnabled) {
                    progressListener.setProgressStat(7, MessageBundle.getString("collect.Support.Progress.message4", applicationBinaryFile.getName()));
                }
                com.torlelin.imagestudio.model.FileUtils.copyFile(applicationBinaryFile, new File(tempDir, "app_" + applicationBinaryFile.getName()));
            }
            // Copies the whole project directory under proj_dir_<name>, then removes its scenes
            // subfolder from the copy.
            if (includeApplicationBinaryFile) {
                if (listenerEnabled) {
                    progressListener.setProgressStat(8, MessageBundle.getString("collect.Support.Progress.message4", projectFile.getName()));
                }
                org.apache.commons.io.FileUtils.copyDirectory(projectFile, new File(tempDir, "proj_dir_" + projectFile.getName()));
                org.apache.commons.io.FileUtils.deleteDirectory(new File(new File(tempDir, "proj_dir_" + projectFile.getName()), "scenes"));
            }
            if (listenerEnabled) {
                progressListener.setProgressStat(9, MessageBundle.getString("collect.Support.Progress.message5"));
            }
        } catch (Exception e) {
            _log.error("Can't copy files", e);
            jsystem.utils.FileUtils.append(errorLogFile.getAbsolutePath(), "Error copying files: " + e.getMessage() + "\n");
        }
        try {
            if (listenerEnabled) {
                progressListener.setProgressStat(10, MessageBundle.getString("collect.Support.Progress.message6"));
            }

            // A path not ending in .zip is treated as a directory and gets a generated
            // support_data_ file name.
            if (!zipFile.getName().endsWith(".zip")) {
                zipFile = new File(zipFile, generateFileName());
            }
            com.torlelin.imagestudio.model.FileUtils.zip(tempDir, zipFile);
            // In manual mode, once the archive is written, the screenshot archive and its
            // .properties and .dump.xml companions are deleted from the project's support folder.
            if (ProductConfig.manualMode) {
                if (mediaZipFile != null) {
                    mediaZipFile.delete();
                    new File(mediaZipFile.getAbsolutePath() + ".properties").delete();
                    new File(mediaZipFile.getAbsolutePath() + ".dump.xml").delete();
                    initialZipFileOfProject.delete();
                }

            }
        } catch (Exception e) {
            _log.error("Can't zip or delete files", e);
            jsystem.utils.FileUtils.append(errorLogFile.getAbsolutePath(), "Error zipping and cleaning up: " + e.getMessage() + "\n");
        } finally {
            // Runs even when zipping fails, so the error log entry for that failure is removed
            // along with everything else.
            deleteDirectory(tempDir);
        }

    }

    /**
     * Deletes each child with forceDelete. A child that cannot be removed is logged and scheduled
     * for deletion at JVM exit. The folder itself is then removed quietly, which leaves it in
     * place if anything remained.
     */
    private static void deleteDirectory(File folder) {
        if (null == folder) {
            return;
        }
        Arrays.stream(folder.listFiles()).forEach(file -> {
            try {
                org.apache.commons.io.FileUtils.forceDelete(file);
            } catch (IOException e) {
                _log.error("Failed to delete file: " + file + " with error: " + e.getMessage());
                _log.trace("Failed to delete file: " + file, e);
                file.deleteOnExit();
            }
        });
        org.apache.commons.io.FileUtils.deleteQuietly(folder);
    }

    /**
     * Uses the default support folder when the input is empty or in macGridMode, then appends a
     * generated name unless the path already ends in .zip. Example: "/home/u/out" becomes
     * "/home/u/out/support_data_<time>.zip", while "/home/u/a.zip" comes back as its absolute
     * path.
     */
    public static String resolveZipPath(String inPath) {
        File file;
        if (inPath.isEmpty() || ProductConfig.macGridMode) {
            file = defaultSupportDir();
        } else {
            file = new File(inPath);
        }

        if (!file.toString().endsWith(".zip")) {
            file = new File(file, generateFileName());
        }

        return file.getAbsolutePath();
    }

    /**
     * On Windows the folder is <USERPROFILE>/My Documents/<product name>/Support Data; elsewhere
     * it is a Support Data folder inside the configuration directory. mkdirs creates any missing
     * levels and does nothing if they already exist.
     */
    private static File defaultSupportDir() {
        File dir;
        if (SystemUtils.IS_OS_WINDOWS) {
            File documents = new File(System.getenv("USERPROFILE"), "My Documents");
            dir = new File(new File(documents, ProductConfig.pname), "Support Data");
        } else {
            dir = new File(AppConfiguration.getConfigurationFile(), "Support Data");
        }
        dir.mkdirs();
        return dir;
    }

    /**
     * Progress stage 2. Returns null when the device call fails, and records the failure only if
     * the error log is writable.
     */
    private static String fetchDeviceLog(Device device, ProgressListener progressListener, boolean listenerEnabled, File errorLogFile) {
        String deviceLogContent = null;
        try {
            if (listenerEnabled) {
                progressListener.setProgressStat(2, MessageBundle.getString("collect.Support.Progress.message2"));
            }
            deviceLogContent = device.getLog();
        } catch (Exception e) {
            if (errorLogFile.canWrite()) {
                jsystem.utils.FileUtils.append(errorLogFile.getAbsolutePath(), "Error getting device log: " + e.getMessage() + "\n");
            }
        }
        return deviceLogContent;
    }

    /**
     * Progress stage 3. Like fetchDeviceLog, it returns null on failure and records the error when
     * the log is writable.
     */
    private static String fetchDisplayedHtml(Device device, ProgressListener progressListener, boolean listenerEnabled, File errorLogFile) {
        String htmlContent = null;
        try {
            if (listenerEnabled) {
                progressListener.setProgressStat(3, MessageBundle.getString("collect.Support.Progress.message7"));
            }
            htmlContent = device.getDisplayedHtml("", 0, 10000L);
        } catch (Exception e) {
            if (errorLogFile.canWrite()) {
                jsystem.utils.FileUtils.append(errorLogFile.getAbsolutePath(), "Error getting HTML: " + e.getMessage() + "\n");
            }
        }
        return htmlContent;
    }

    /**
     * Progress stage 1. Writes the screenshot into the given file and returns that same file
     * whether or not the capture succeeded, so the caller's path never changes.
     */
    private static File captureScreen(Device device, ProgressListener progressListener, boolean listenerEnabled, File zipFile, File errorLogFile) {
        try {
            if (listenerEnabled) {
                progressListener.setProgressStat(1, MessageBundle.getString("collect.Support.Progress.message1"));
            }
            ScreenViews.saveScreenshot(device, zipFile, true, progressListener);
        } catch (Exception e) {
            if (errorLogFile.canWrite()) {
                jsystem.utils.FileUtils.append(errorLogFile.getAbsolutePath(), "Error capturing screen: " + e.getMessage() + "\n");
            }
        }
        return zipFile;
    }

    /**
     * Only iOS devices get a crash report. A local device writes it straight into crashReport
     * through the native device library, and the returned status code is only logged. A remote
     * device downloads crashReport.zip from its agent, unzips it into crashReport and deletes the
     * zip. Throwable is caught so that even errors from the native call leave collect running.
     */
    private static void collectCrashReport(Device device, File directory) {
        try {
            if (device != null && DeviceUtils.isIosType(device.getDeviceType())) {
                if (!device.getDeviceInfo().isRemote()) {
                    File crashReportDir = new File(directory, "crashReport");
                    if (!crashReportDir.exists()) {
                        crashReportDir.mkdir();
                    }

                    int $reStatus = ExperideviceLibrary.get_device_crash_log(device.getDeviceInfo().getSerialNumber(), crashReportDir.getAbsolutePath());
                    _log.debug("retriving device crash report returned status code " + $reStatus);
                } else {
                    // The agent is contacted over https when it is marked as secured, otherwise
                    // over http.
                    String svrPrefix = device.getDeviceInfo().isAgentSecured() ? "https://" : "http://";
                    String url = svrPrefix + device.getDeviceInfo().getAgentAddress() + "/remoting/downloadDeviceCrashReport/" + device.getDeviceInfo().getSerialNumber();
                    URL downloadUrl = new URL(url);

                    File crashReportDir = new File(directory, "crashReport.zip");
                    try {
                        FileDownloader.downloadToFile(downloadUrl, crashReportDir.getAbsolutePath());
                        crashReportDir = new File(directory, "crashReport");
                        if (!crashReportDir.exists()) {
                            crashReportDir.mkdir();
                        }
                        com.torlelin.imagestudio.model.FileUtils.unzip(new File(directory, "crashReport.zip"), crashReportDir, true);
                        new File(directory, "crashReport.zip").delete();

                    } catch (Exception e) {
                        Log.error("error downloading iOS crash report maybe cloud/agent version not compateable ");

                    }

                }
            }
        } catch (Throwable e) {
            // crash report failures are only logged
            _log.error("error during negotiating iOS device", e);

        }
    }

    /**
     * Downloads the agent's support archive for a remote device into CloudAgentLogsForDevice.zip
     * inside the given directory; failures are only logged.
     */
    private static void downloadCloudAgentLogs(Device device, ProgressListener progressListener, boolean listenerEnabled, File parentDirForZipCimpression, boolean onlyLatestLogs) {
        String protocolPrefix = device.getDeviceInfo().isAgentSecured() ? "https://" : "http://";
        final File cloudSupportDataZip = new File(parentDirForZipCimpression.getAbsolutePath(), "CloudAgentLogsForDevice.zip");
        try {

            // The flag goes into the URL path as the text true or false.
            FileDownloader.downloadToFile(new URL(protocolPrefix + device.getDeviceInfo().getAgentAddress() + "/downloadSupportData/" + onlyLatestLogs), cloudSupportDataZip.getAbsolutePath());
        } catch (Exception e) {
            _log.error("error downloading from cloud agent", e);
        }
        // Stage 2 is reported after the attempt, whether or not the download succeeded.
        if (listenerEnabled) {
            progressListener.setProgressStat(2, "Collect support data from cloud");
        }
    }

    /**
     * Fetches the active cloud server's support archive into cloudSupportData.zip in the given
     * directory. The connection settings supply the host, port and scheme.
     */
    private static void downloadCloudSupportData(ProgressListener progressListener, boolean listenerEnabled, File parentDirForZipCimpression, boolean onlyLatestLogs) {
        // In macGridMode the request is narrowed to the latest logs, even if all logs were asked
        // for.
        if (ProductConfig.macGridMode && !onlyLatestLogs) {
            _log.info("Overriding onlyLatestLogs for cloud to true on headless");
            onlyLatestLogs = true;
        }

        String activeServer = CloudServerManager.getInstance().getActiveServerKey();
        ConnectionInfo info = new ConnectionInfo(activeServer);
        // With no active cloud server there is nothing to download.
        if (activeServer == null) {
            return;
        }

        String cloudSupportDataZipName = "cloudSupportData.zip";
        final File cloudSupportDataZip = new File(parentDirForZipCimpression.getAbsolutePath(), cloudSupportDataZipName);
        try {
            // A file left over from an earlier attempt is removed before downloading.
            if (cloudSupportDataZip.exists()) {
                cloudSupportDataZip.delete();
            }
            FileDownloader.download(
                    new URL((info.isSecure() ? "https://" : "http://") + info.getHost() + ":" + info.getPort() + "/api/v2/configuration/collect-support-data/" + onlyLatestLogs),
                    cloudSupportDataZip.getAbsolutePath(), info);
        } catch (InternalException e) {
            // InternalException is reported to the user through ReporterFacade; any other failure
            // is only logged.
            ReporterFacade.getInstance().reportError(e.getMessage(), "Support Data");
        } catch (Exception e) {
            _log.error("Could not get cloud support data", e);
        }
        if (listenerEnabled) {
            progressListener.setProgressStat(2, "Collect support data from cloud");
        }

    }

    /**
     * Uses the same timestamp scheme as the screenshot archive: colons become underscores so the
     * name is valid on Windows.
     */
    public static String generateFileName() {
        return "support_data_" + TimeUtils.convertLongToDateString(System.currentTimeMillis()).replaceAll(":", "_") + ".zip";
    }
}
