package com.torlelin.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j appender that writes to timestamped files named prefix + "-yyyy-MM-dd-HH-mm-ss" + ".log"
 * in the configured file's folder, deleting the oldest one on rollover.
 */
public class STRollingFileAppender extends FileAppender {

    public final static String LOG_TIMESTAMP_FORMAT = "-yyyy-MM-dd-HH-mm-ss";
    public final static String LOG_POSTFIX = ".log";
    /**
     * The default maximum file size is 10MB.
     */
    protected long maxFileSize = 10 * 1024 * 1024;

    /**
     * There is one backup file by default.
     */
    protected int maxBackupIndex = 1;

    /**
     * Byte count that must be reached before the next rollover; zero means the size limit alone
     * decides.
     */
    private long nextRollover = 0;

    /**
     * The default constructor simply calls its {@link FileAppender#FileAppender
     * parents constructor}.
     */
    public STRollingFileAppender() {
    }

    /**
     * Instantiate a STRollingFileAppender and open the file designated by
     * <code>filename</code>. The opened filename will become the output
     * destination for this appender.
     * <p/>
     * <p>
     * If the <code>append</code> parameter is true, the file will be appended
     * to. Otherwise, the file designated by <code>filename</code> will be
     * truncated before being opened.
     */
    public STRollingFileAppender(Layout layout, String filename, boolean append) throws IOException {
        super(layout, filename, append);
    }

    /**
     * Instantiate a STRollingFileAppender and open the file designated by
     * <code>filename</code>. The opened filename will become the ouput
     * destination for this appender.
     * <p/>
     * <p>
     * The file will be appended to.
     */
    public STRollingFileAppender(Layout layout, String filename) throws IOException {
        super(layout, filename);
    }

    /**
     * Returns the value of the <b>MaxBackupIndex</b> option.
     */
    public int getMaxBackupIndex() {
        return maxBackupIndex;
    }

    /**
     * Get the maximum size that the output file is allowed to reach before
     * being rolled over to backup files.
     */
    public long getMaximumFileSize() {
        return maxFileSize;
    }

    /**
     * Deletes the oldest log file once the backup limit is reached and
     * switches the output to a new timestamped log file.
     */
    public void rollOver() {
        // Names come back sorted, so with the fixed-width timestamp the first entry is the oldest
        // file.
        List<String> logFilenames = getAllLogFilenames();
        File oldestLogFile = getOldestLogFile(logFilenames);

        // Only one file is deleted per rollover, even if the folder holds more than maxBackupIndex
        // matching files.
        if (logFilenames.size() > maxBackupIndex && oldestLogFile != null) {
            oldestLogFile.delete();
        }

        if (qw != null) {
            long size = ((CountingQuietWriter) qw).getCount();
            LogLog.debug("rolling over count=" + size);
            // If opening the new file fails below, this keeps the current file from rolling again
            // until another maxFileSize bytes are written.
            nextRollover = size + maxFileSize;
        }

        LogLog.debug("maxBackupIndex=" + maxBackupIndex);

        File fileToWrite = null;
        try {
            fileToWrite = getNewLogFile();
            // The new file is opened with append false, so it starts empty and its count starts at
            // zero.
            setFile(fileToWrite.getAbsolutePath(), false, bufferedIO, bufferSize);
            nextRollover = 0;
        } catch (IOException e) {
            if (e instanceof InterruptedIOException) {
                Thread.currentThread().interrupt();
            }
            LogLog.error("setFile(" + fileToWrite.getAbsolutePath() + ", false) call failed.", e);
        }
    }

    private File getOldestLogFile(List<String> logFilenames) {
        if (logFilenames == null || logFilenames.isEmpty()) {
            return null;
        }

        String oldestLogFilename = logFilenames.get(0);
        return new File(getLogsFolder(), oldestLogFilename);
    }

    private File getNewestLogFile(List<String> logFilenames) {
        if (logFilenames == null || logFilenames.isEmpty()) {
            return null;
        }

        // The last name in sorted order is the newest timestamp.
        String oldestLogFilename = logFilenames.get(logFilenames.size() - 1);
        return new File(getLogsFolder(), oldestLogFilename);
    }

    /**
     * Takes the name before the first dash, so "app-2020-01-01-00-00-00.log" and "app.log" both
     * give "app". A prefix that itself holds a dash is cut short.
     */
    private String extractLogPrefix() {

        String filename = FilenameUtils.removeExtension(new File(fileName).getName());
        int timeStampStartIndex = filename.indexOf("-");

        if (timeStampStartIndex != -1) {
            filename = filename.substring(0, timeStampStartIndex);
        }

        return filename;
    }

    private File getNewLogFile() {
        File rawLogFile = new File(fileName);
        File logFolder = rawLogFile.getParentFile();
        String logPrefix = extractLogPrefix();
        SimpleDateFormat df = new SimpleDateFormat(LOG_TIMESTAMP_FORMAT);
        String timestamp = df.format(new Date());
        // Two rollovers within the same second produce the same name, and the second one truncates
        // the file of the first.
        return new File(logFolder, logPrefix + timestamp + LOG_POSTFIX);
    }

    private File getLogsFolder() {
        File rawLogFile = new File(fileName);
        return rawLogFile.getParentFile();
    }

    private List<String> getAllLogFilenames() {
        File rawLogFile = new File(fileName);
        File logFolder = rawLogFile.getAbsoluteFile().getParentFile();
        final String logPrefix = extractLogPrefix();
        // The filter matches any name that starts with the prefix and a dash and ends in ".log",
        // which includes other logs whose names only begin with the prefix and a dash.
        String[] logFilenames = logFolder.list(new FilenameFilter() {

            @Override
            public boolean accept(File folder, String filename) {
                if (!new File(folder, filename).isFile()) {
                    return false;
                }
                return filename.startsWith(logPrefix + "-") && filename.endsWith(LOG_POSTFIX);
            }
        });
        // This throws NullPointerException when list returns null, which happens when the folder
        // cannot be read.
        Arrays.sort(logFilenames);
        return new ArrayList<String>(Arrays.asList(logFilenames));
    }

    /**
     * Implements the usual roll over behaviour.
     * <p/>
     * <p>
     * If <code>MaxBackupIndex</code> is positive, then files
     * {<code>File.1</code>, ..., <code>File.MaxBackupIndex -1</code>} are
     * renamed to {<code>File.2</code>, ...,
     * <code>File.MaxBackupIndex</code>}. Moreover, <code>File</code> is
     * renamed <code>File.1</code> and closed. A new <code>File</code> is
     * created to receive further log output.
     * <p/>
     * <p>
     * If <code>MaxBackupIndex</code> is equal to zero, then the
     * <code>File</code> is truncated with no backup files created.
     */
    public void rollOverToNumberedBackups() {

        if (qw != null) {
            long size = ((CountingQuietWriter) qw).getCount();
            LogLog.debug("rolling over count=" + size);
            nextRollover = size + maxFileSize;
        }

        LogLog.debug("maxBackupIndex=" + maxBackupIndex);

        boolean renameSucceeded = true;
        // If maxBackups <= 0, then there is no file renaming to be done.
        if (maxBackupIndex > 0) {
            // Delete the oldest file.
            File file = new File(fileName + '.' + maxBackupIndex);
            if (file.exists())
                renameSucceeded = file.delete();

            // Map {(maxBackupIndex - 1), ..., 2, 1} to {maxBackupIndex, ..., 3, 2}
            for (int i = maxBackupIndex - 1; i >= 1 && renameSucceeded; i--) {
                file = new File(fileName + "." + i);
                if (file.exists()) {
                    File target = new File(fileName + '.' + (i + 1));
                    LogLog.debug("Renaming file " + file + " to " + target);
                    renameSucceeded = file.renameTo(target);
                }
            }

            if (renameSucceeded) {
                // Rename fileName to fileName.1
                File target = new File(fileName + "." + 1);

                this.closeFile();

                file = new File(fileName);
                LogLog.debug("Renaming file " + file + " to " + target);
                renameSucceeded = file.renameTo(target);
                //
                //   if file rename failed, reopen file with append = true
                //
                if (!renameSucceeded) {
                    try {
                        this.setFile(fileName, true, bufferedIO, bufferSize);
                    } catch (IOException e) {
                        if (e instanceof InterruptedIOException) {
                            Thread.currentThread().interrupt();
                        }
                        LogLog.error("setFile(" + fileName + ", true) call failed.", e);
                    }
                }
            }
        }

        //
        //   if all renames were successful, then start a fresh file
        //
        if (renameSucceeded) {
            try {
                this.setFile(fileName, false, bufferedIO, bufferSize);
                nextRollover = 0;
            } catch (IOException e) {
                if (e instanceof InterruptedIOException) {
                    Thread.currentThread().interrupt();
                }
                LogLog.error("setFile(" + fileName + ", false) call failed.", e);
            }
        }
    }

    /**
     * <p>
     * Sets the quiet writer being used, counting the bytes written.
     */
    protected void setQWForFiles(Writer writer) {
        this.qw = new CountingQuietWriter(writer, errorHandler);
    }

    /**
     * Switches to the newest timestamped log file when needed, appends the
     * event and rolls over once the maximum file size is reached.
     */
    @Override
    protected void subAppend(LoggingEvent event) {
        // A configured name without a dash is treated as a bare prefix, so each event redirects
        // output to the newest matching file or a new one. After that setFile, fileName holds a
        // timestamp with dashes, and this block is skipped from then on.
        if (fileName == null || !fileName.contains("-")) {
            File fileToWrite = null;
            try {
                fileToWrite = getNewestLogFile(getAllLogFilenames());
                if (fileToWrite == null) {
                    fileToWrite = getNewLogFile();
                }

                if (fileToWrite != null) {
                    setFile(fileToWrite.getAbsolutePath(), true, bufferedIO, bufferSize);
                }
            } catch (Exception e) {
                String fileName = fileToWrite != null ? fileToWrite.getAbsolutePath() : "";
                LogLog.error("setFile(" + fileName + ", false) call failed.", e);
            }
        }

        super.subAppend(event);

        if (this.fileName != null && qw != null) {
            long size = ((CountingQuietWriter) qw).getCount();
            // Both conditions must hold; the nextRollover check stops a failed rollover from being
            // retried on every event.
            if (size >= maxFileSize && size >= nextRollover) {
                rollOver();
            }
        }
    }

    /**
     * Sets and <i>opens</i> the file where the log output will go. The
     * specified file must be writable.
     * <p/>
     * <p>
     * If there was already an opened file, then the previous file is closed
     * first. When appending, the byte count starts at the current file length.
     *
     * @param fileName The path to the log file.
     */
    @Override
    public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize) throws IOException {
        // The passed bufferedIO and bufferSize are ignored in favour of the appender's own fields.
        super.setFile(fileName, append, this.bufferedIO, this.bufferSize);
        if (append) {
            File f = new File(fileName);
            ((CountingQuietWriter) qw).setCount(f.length());
        }
    }

    /**
     * Set the maximum number of backup files to keep around.
     * <p/>
     * <p>
     * The <b>MaxBackupIndex</b> option determines how many backup files are
     * kept before the oldest is erased.
     */
    public void setMaxBackupIndex(int maxBackups) {
        this.maxBackupIndex = maxBackups;
    }

    /**
     * Set the maximum size that the output file is allowed to reach before
     * being rolled over to backup files.
     * <p/>
     * <p>
     * This method takes a <code>long</code> argument. See also
     * {@link #setMaxFileSize(String)}.
     */
    public void setMaximumFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * Set the maximum size that the output file is allowed to reach before
     * being rolled over to backup files.
     * <p/>
     * <p>
     * In configuration files, the <b>MaxFileSize</b> option takes an long
     * integer in the range 0 - 2^63. You can specify the value with the
     * suffixes "KB", "MB" or "GB" so that the integer is interpreted being
     * expressed respectively in kilobytes, megabytes or gigabytes. For example,
     * the value "10KB" will be interpreted as 10240.
     */
    public void setMaxFileSize(String value) {
        // An unparseable value falls back to maxFileSize + 1.
        maxFileSize = OptionConverter.toFileSize(value, maxFileSize + 1);
    }
}
