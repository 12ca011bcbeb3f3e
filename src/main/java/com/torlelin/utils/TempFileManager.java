/*
 * Keeps one shared instance that owns two folders inside the JVM temp directory: one named after
 * the configured product name, or a random UUID when none is set, and a shared "headless" folder.
 * The constructor resolves both paths and then empties or creates them, so each run starts with an
 * empty product folder. Temp files and folders are made inside the product folder by
 * resolveTempFile, which either makes a new uniquely named file or, in stable mode, reuses a
 * single existing match. A static helper deletes matching files directly in the JVM temp
 * directory.
 */
package com.torlelin.utils;

import com.torlelin.appconfig.AppConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;

import lombok.SneakyThrows;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class TempFileManager {
    private static TempFileManager instance = null;

    private static final String HEADLESS_DIR_NAME = "headless";

    /**
     * Synchronized so that two threads calling at the same time cannot each build their own
     * instance and clean the folders twice.
     */
    public static synchronized TempFileManager getInstance() {
        if (instance == null) {
            instance = new TempFileManager();
        }
        return instance;
    }

    private File productDir;
    private File headlessDir;
    private Logger _log = Logger.getLogger(TempFileManager.class);

    private TempFileManager() {
        final File tempDir = new File(System.getProperty("java.io.tmpdir"));
        boolean isCloud = false;
        // isCloud is true only when the product name is exactly "cloud-agent"; it decides whether
        // the headless folder is emptied at startup.
        String productName = AppConfiguration.getProductName();
        if (productName != null && !productName.isEmpty()) {
            isCloud = productName.equals("cloud-agent");
        } else {
            // A random name gives a run with no product name a folder no other run shares.
            productName = UUID.randomUUID().toString();
            _log.error("Product name is null or empty, use name: " + productName);
        }
        try {
            // The canonical path resolves links in the temp path; if that fails with an
            // IOException, the plain temp path is used instead.
            productDir = new File(tempDir.getCanonicalFile(), productName);
            headlessDir = new File(tempDir.getCanonicalFile(), HEADLESS_DIR_NAME);
        } catch (IOException e) {
            productDir = new File(tempDir, productName);
            headlessDir = new File(tempDir, HEADLESS_DIR_NAME);
        }

        prepareDirectory(productDir, true);
        prepareDirectory(headlessDir, isCloud);
    }

    /**
     * An existing folder is emptied but kept when cleanExist is true; otherwise mkdirs creates it
     * with any missing parents. A clean failure is only logged, so old files may remain.
     */
    private void prepareDirectory(File dir, boolean cleanExist) {
        if (cleanExist && dir.exists()) {
            try {
                org.apache.commons.io.FileUtils.cleanDirectory(dir);
            } catch (IOException e) {
                _log.error("Failed to clean up directory " + dir.getAbsolutePath(), e);
            }
        } else {
            // Create new dir
            dir.mkdirs();
        }
    }

    /**
     * Deletes the product folder itself; getProductDir and resolveTempFile recreate it when next
     * used.
     */
    public void cleanup() {
        org.apache.commons.io.FileUtils.deleteQuietly(productDir);
    }

    public File findOrCreateTempFile(String prefix, String suffix, String subdir, boolean bDeleteOnExit) {
        Pair<File, Boolean> pair = resolveTempFile(prefix, suffix, subdir, false, bDeleteOnExit);
        return pair == null ? null : pair.getLeft();
    }

    /**
     * @param prefix
     * @param suffix
     * @param subdir
     * @return the created directory; fails with an IOException if it cannot be created
     */
    @SneakyThrows
    synchronized public File createTempDirectory(String prefix, String suffix, String subdir) {
        // Gets a unique name by making an empty file, deleting it and making a folder at the same
        // path. The name is free again between the delete and the mkdirs.
        File tmpFile = findOrCreateTempFile(prefix, suffix, subdir, false);
        if (!tmpFile.delete()) {
            throw new IOException("Could not delete temp file: "
                    + tmpFile.getAbsolutePath());
        }
        if (!tmpFile.mkdirs()) {
            throw new IOException("Could not create temp directory: "
                    + tmpFile.getAbsolutePath());
        }
        return tmpFile;
    }

    /**
     * Create a new directory with a unique name inside the product temp directory
     *
     * @return the created directory
     */
    public File newTempDirectory() {
        // The empty suffix overrides the ".txt" default, so the folder is named "out" followed by
        // a generated number.
        return createTempDirectory(null, "", null);
    }

    /**
     * Create a new file with a unique name on the default temp directory
     * The new temp file is marked to be removed when the JVM exits.
     */
    public File createTempFile() {
        // The null arguments fall back to "out" and ".txt" in the product folder, giving a name
        // such as out<number>.txt.
        return findOrCreateTempFile(null, null, null, true);
    }

    public Collection<File> listTempFiles() {
        return listFiles(null);
    }

    public Collection<File> listFiles(String[] extensions) {
        // A null extensions array lists every file; true makes the search recurse into subfolders.
        return org.apache.commons.io.FileUtils.listFiles(productDir, extensions, true);
    }

    /**
     * Recreates the folder if it was removed, for example by cleanup.
     */
    synchronized public File getProductDir() {
        if (!productDir.exists()) {
            productDir.mkdirs();
        }
        return productDir;
    }

    synchronized public File getHeadlessDir() {
        if (!headlessDir.exists()) {
            headlessDir.mkdirs();
        }
        return headlessDir;
    }

    public String getWindowsTempPath() {
        if (OperatingSystemUtil.isOsx()) {
            throw new RuntimeException("This method can be used in Windows envrionment only.");
        }
        // Builds the path from the SystemRoot variable; a value of C:\Windows gives
        // C:\Windows\Temp.
        return System.getenv("SystemRoot") + "\\Temp";
    }

    /**
     * The Boolean is TRUE when a new file was made and FALSE when an existing file was reused.
     */
    public Pair<File, Boolean> findOrCreateTempFileWithFlag(String prefix, String suffix, String subdir, boolean bDeleteOnExit) {
        return resolveTempFile(prefix, suffix, subdir, true, bDeleteOnExit);
    }

    @SneakyThrows
    private synchronized Pair<File, Boolean> resolveTempFile(String prefix, String suffix, String subdir, boolean stable, boolean bDeleteOnExit) {
        // temp file.
        if (prefix == null) {
            prefix = "out";
        }
        if (suffix == null) {
            suffix = ".txt";
        }
        // subdir is taken relative to the product folder, not the temp root.
        File baseDir = (subdir == null) ? productDir : new File(productDir, subdir);
        if (!baseDir.exists()) {
            baseDir.mkdirs(); // also creates any missing parent directories
        }

        File tmpFile = null;
        if (stable) {
            try {
                // With prefix "out" and suffix ".txt" the pattern is "out*.txt". If listFiles
                // returns null, the catch below handles it and a new file is made.
                final File[] listFiles = baseDir.listFiles((java.io.FileFilter) new WildcardFileFilter(prefix + '*' + suffix));
                // Exactly one match is reused as is. Several matches are all deleted and replaced
                // by a new file. Zero matches fall through to creation.
                if (listFiles.length == 1) {
                    tmpFile = listFiles[0];
                    return Pair.of(tmpFile, Boolean.FALSE);
                }
                if (listFiles.length > 1) {
                    for (File file : listFiles) {
                        org.apache.commons.io.FileUtils.deleteQuietly(file);
                    }
                }

            } catch (Exception e) {
                // we want to ignore any temp file problem, just try to create it
            }
        }

        try {
            // The JVM puts a generated number between prefix and suffix; the prefix must have at
            // least three characters, which the default "out" meets.
            tmpFile = File.createTempFile(prefix, suffix, baseDir);
            if (bDeleteOnExit) {
                tmpFile.deleteOnExit(); // remove this temp file on exit. (which
                // is not guaranteed.) if delete on exit
            }
        } catch (IOException e) {
            _log.debug("failed to create a temporary file");
            throw e;
        }

        return Pair.of(tmpFile, Boolean.TRUE);
    }

    public static void deleteTempFiles(String prefix, String suffix) {
        // With no filter at all nothing is deleted, so the whole temp directory is never cleared.
        if (prefix == null && suffix == null) {
            return;
        }

        IOFileFilter filter;

        if (prefix != null && suffix != null) {
            filter = new AndFileFilter(new PrefixFileFilter(prefix), new SuffixFileFilter(suffix));
        } else if (suffix != null) {
            filter = new SuffixFileFilter(suffix);
        } else {
            filter = new PrefixFileFilter(prefix);
        }
        try {
            // Only top-level entries of the JVM temp directory are checked, not the product
            // folder; failed deletes are ignored.
            Files.newDirectoryStream(SystemUtils.getJavaIoTmpDir().toPath(), (Path p) -> filter.accept(p.toFile()))
                    .forEach((Path p) -> p.toFile().delete());
        } catch (IOException ex) {
            //ignore
        }
    }
}
