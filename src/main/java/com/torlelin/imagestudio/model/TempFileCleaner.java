/*
 * Deletes stale temporary files on a background thread, running a pass about once a minute. Each
 * pass merges the files tracked by TempFileManager with the .tmp files directly inside the system
 * temp directory. It deletes those whose names start with tmp or APKTOOL, that are more than a day
 * old, and that were last modified before the cutoff time. It pauses two seconds every twenty
 * files.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.ThreadUtils;

import java.io.File;
import java.util.Collection;

import org.apache.log4j.Logger;

public class TempFileCleaner extends Thread {
    private static final Logger log = Logger.getLogger(TempFileCleaner.class);
    private static final long ONE_DAY_MILLIS = 24*60*60*1000;
    private static final long ONE_MINUTE_MILLIS = 60*1000;
    /**
     * Epoch milliseconds; files modified at or after this instant are kept.
     */
    private long cutOffTime;
    private static final int BATCH_SIZE = 20;

    public TempFileCleaner(long tillCutOffTime) {
        super("TempFilesCleaner");
        cutOffTime = tillCutOffTime;
    }

    @Override
    public void run() {
        boolean fDone = false;
        while (!fDone) {
            try {
                ThreadUtils.sleep(ONE_MINUTE_MILLIS);
                // If listing throws before fDone is reset below, the loop ends after logging; a
                // finished pass leaves it false, so another pass follows.
                fDone = true;

                Collection<File> tmpFiles = TempFileManager.getInstance().listTempFiles();
                File dir = new File(System.getProperty("java.io.tmpdir"));
                if (!dir.isDirectory()) {
                    log.error("The directory returned by System.getProperty(\"java.io.tmpdir\"), is not a directory, value is : " + System.getProperty("java.io.tmpdir"));
                }
                tmpFiles.addAll(org.apache.commons.io.FileUtils.listFiles(dir, new String[] {"tmp"}, false));

                fDone = false;
                int i = 0;
                for (File file : tmpFiles) {
                    long lastModified = file.lastModified();
                    long currTime = System.currentTimeMillis();
                    long timeDiff = currTime - lastModified;

                    if ((file.getName().startsWith("tmp") ||
                            file.getName().startsWith("APKTOOL")) &&
                            timeDiff > ONE_DAY_MILLIS &&
                            cutOffTime > lastModified) {
                        file.delete();
                    }
                    // i starts at 0, so the pause comes after the 1st, 21st, 41st file and so on.
                    if ((i++ % BATCH_SIZE) == 0) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Error in TempFileCleaner thread", e);
            }
        }
    }
}
