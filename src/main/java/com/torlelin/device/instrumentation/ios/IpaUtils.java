/*
 * Zip helpers for iOS application archives: extracting a whole archive with path checks and
 * symlink resolution, extracting single entries, re-zipping a folder, and reading the top-level
 * Info.plist. When a target file cannot be created under its own name, the content is written
 * under a numeric substitute name and the pairing is kept in a per-thread map, which zip()
 * consults to restore the original entry name, so extraction and re-zipping have to happen on the
 * same thread. IOExceptions are rethrown unchecked through rethrow.
 */
package com.torlelin.device.instrumentation.ios;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.image.agent.InternalException;
import com.torlelin.ios.IosAppIcon;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.ValueHolder;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class IpaUtils {
    private static Logger _log = Logger.getLogger(IpaUtils.class);
    /**
     * Seeded with the current time and incremented atomically, so each substitute name handed out
     * in this JVM is a distinct number.
     */
    private static AtomicLong tempNameCounter = new AtomicLong(System.currentTimeMillis());

    // Per thread: files written under a substitute name, mapped to their original names
    private static ThreadLocal<Map<File, String>> renamedFiles = new ThreadLocal<>();

    /**
     * Regular entries are written first and symlinks resolved afterwards, so a link's target file
     * already exists when it is copied. The commons-compress ZipFile is used here because it
     * exposes Unix symlink entries and their link text.
     */
    public static void extractArchive(File file, File extractFolder) {
        try (ZipFile zipFile = new ZipFile(file)) {
            if (extractFolder.exists()) {
                if (!extractFolder.isDirectory()) {
                    throw new IllegalStateException(
                            "Target for IPA extract must be a directory");
                }
            } else {
                if (!extractFolder.mkdirs()) {
                    throw new IOException("Could not create directory "
                            + extractFolder);
                }
            }
            Map<String, String> symlinks = Maps.newHashMap();
            extractEntries(extractFolder, zipFile, symlinks);
            if (!symlinks.isEmpty()) {
                // Symbolic links are resolved by copying the linked file in place of the link
                for (Map.Entry<String, String> symlinkData : symlinks.entrySet()) {
                    // Keys are full extracted paths and values are the raw link text, so a
                    // relative target such as ../Info.plist resolves against the link's own
                    // folder.
                    File source = new File(symlinkData.getKey());
                    File linked = new File(source.getParentFile(), symlinkData
                            .getValue());
                    // Links whose target does not exist are left unwritten, with no log entry.
                    if (linked.exists()) {
                        // The resolved target is checked again because link text can climb out of
                        // the folder even when the link entry itself passed the check in
                        // extractEntries.
                        if (!isInside(extractFolder, linked)) {
                            _log.warn("Skipping symbolic link pointing outside of extract folder: " + linked);
                        } else if (!"CodeResources".equals(linked.getName())) {
                            try {
                                FileUtils.copyFile(linked, source);
                            } catch (IOException e) {
                                // A failed copy is logged and the loop continues with the
                                // remaining links.
                                _log.error(e);
                            }
                        } else {
                            _log.warn("Escaping symbolic link with path: " + linked);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    /**
     * Scans the java.util.zip view for an exact name match, copies the first hit to extractedFile
     * and stops; no match ends in a RuntimeException after the archive is closed.
     */
    public static void extractEntry(File originalFile, File extractedFile, String entryName)
            throws IOException {
        try (java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(originalFile)) {
            java.util.Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entryName.equals(entry.getName())) {
                    try (InputStream zis = zipFile.getInputStream(entry)) {
                        copy(zis, extractedFile);
                    }
                    return;
                }
            }
        }
        throw new RuntimeException("Entry " + entryName + " wasn't found");
    }

    /**
     * createNewFile returns false both when the file already exists, in which case it is simply
     * overwritten, and when it could not be made; only the second case falls back to a substitute
     * name.
     */
    public static void copy(InputStream is, File file) {
        boolean createNewFile = false;
        try {
            createNewFile = file.createNewFile();
        } catch (IOException e) {
            _log.warn("Could not create file " + file + ", will try substitute");
        }
        if (!createNewFile && !file.exists()) {
            String originalName = file.getName();
            // The substitute is placed in the same folder so relativePath can rebuild the entry
            // path from its parent plus the recorded original name.
            String substituteName = "" + tempNameCounter.incrementAndGet();
            File newFile = new File(file.getAbsoluteFile().getParent(), substituteName);
            getRenamedFiles().put(newFile, originalName);
            file = newFile;
        }
        try (OutputStream fos = new FileOutputStream(file)) {
            IOUtils.copy(is, fos);
        } catch (IOException e1) {
            throw rethrow(e1);
        }
    }

    /**
     * Walks the folder with an explicit stack instead of recursion; entry names are relative to
     * sourceFolder's URI, so the folder itself never appears as an entry. A sourceFolder that is
     * not a directory lists no children and yields an empty archive.
     */
    public static void zip(File sourceFolder, File target) {
        try {
            URI base = sourceFolder.toURI();
            Deque<File> queue = new LinkedList<File>();
            queue.push(sourceFolder);
            FileOutputStream fileOutputStream = new FileOutputStream(target);
            Closeable resource = fileOutputStream;
            ZipOutputStream zipOutputStream = null;
            try {
                zipOutputStream = new ZipOutputStream(fileOutputStream);
                resource = zipOutputStream;
                while (!queue.isEmpty()) {
                    sourceFolder = queue.pop();
                    File[] children = sourceFolder.listFiles();
                    if (children != null) {
                        for (File stuff : children) {
                            String name = relativePath(base, stuff);
                            if (stuff.isDirectory()) {
                                queue.push(stuff);
                                // File.toURI already ends an existing directory's URI with a
                                // slash, so this only adds one when it is missing; the trailing
                                // slash is what marks the entry as a folder in the zip.
                                name = name.endsWith("/") ? name : name + "/";
                                zipOutputStream.putNextEntry(new ZipEntry(name));
                            } else {
                                zipOutputStream.putNextEntry(new ZipEntry(name));
                                addFileToZip(stuff, zipOutputStream);
                                zipOutputStream.closeEntry();
                            }
                        }
                    }
                }
            } finally {
                resource.close();
                zipOutputStream.close();
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    private static void addFileToZip(File inputFile, ZipOutputStream out) {
        try (InputStream is = new FileInputStream(inputFile)) {
            IOUtils.copy(is, out);
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    /**
     * Symlink entries are not written; their full path and link text go into result so the caller
     * can resolve them once all regular files exist.
     */
    public static void extractEntries(File extractFolder, ZipFile zipFile,
                                      Map<String, String> result) {
        try {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                File extractedFile = new File(extractFolder + "/" + entry.getName());
                // Canonical-path containment rejects entries such as ../x that would land outside
                // extractFolder, and this aborts the whole extraction with an unchecked
                // IOException.
                if (!isInside(extractFolder, extractedFile)) {
                    throw new IOException("Entry " + entry.getName() + " is outside of extract folder");
                }
                if (entry.isDirectory()) {
                    if (!extractedFile.exists()) {
                        if (!extractedFile.mkdirs())
                            throw new IOException("could not create folder " + extractedFile);
                    }
                } else if (entry.isUnixSymlink()) {
                    result.put(extractFolder + "/" + entry.getName(), zipFile.getUnixSymlink(entry));
                    _log.info("Detected symlink " + entry.getName() + " -> "
                            + entry.getName());
                } else {
                    extractZipEntry(zipFile, entry, extractedFile);
                }
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    /**
     * Among entries whose name ends with entryName, picks the one with the fewest path segments:
     * with /Info.plist, Payload/A.app/Info.plist (3 segments) wins over
     * Payload/A.app/Frameworks/F.framework/Info.plist (5). Because the comparison is strict, ties
     * keep the earliest entry in archive order.
     */
    public static void extractShallowestEntry(File originalFile, File extractedFile,
                                              String entryName) throws IOException {
        try (java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(originalFile)) {
            java.util.Enumeration entries = zipFile.entries();
            List<ZipEntry> infoPlists = new ArrayList<>();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry.getName().endsWith(entryName)) {
                    infoPlists.add(entry);
                }
            }
            int min = Integer.MAX_VALUE;
            ZipEntry entry = null;
            for (ZipEntry entry1 : infoPlists) {
                int sz = entry1.getName().split("/").length;
                if (sz < min) {
                    min = sz;
                    entry = entry1;
                }
            }
            if (entry == null) {
                throw new RuntimeException("Entry " + entryName + " wasn't found");
            }
            try (InputStream zis = zipFile.getInputStream(entry)) {
                copy(zis, extractedFile);
                return;
            }
        }
    }

    /**
     * Creates missing parent folders, then writes the entry with the same substitute-name fallback
     * as copy, so names recorded here are also restored by zip().
     */
    public static void extractZipEntry(ZipFile zipFile, ZipArchiveEntry zipEntry, File extractedFile) {
        try {
            File parent = extractedFile.getParentFile();
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs())
                    throw new IOException("could not create folder " + parent);
            }
            boolean createNewFile = false;
            try {
                createNewFile = extractedFile.createNewFile();
            } catch (IOException e) {
                _log.warn("Could not create file " + extractedFile + ", will try substitute");
            }
            if (!createNewFile && !extractedFile.exists()) {
                String originalName = extractedFile.getName();
                String substituteName = "" + tempNameCounter.incrementAndGet();
                File newFile = new File(extractedFile.getAbsoluteFile().getParent(), substituteName);
                getRenamedFiles().put(newFile, originalName);
                extractedFile = newFile;
            }
            try (FileOutputStream out = new FileOutputStream(extractedFile); InputStream in = zipFile
                    .getInputStream(zipEntry)) {
                IOUtils.copy(in, out);
            }
        } catch (IOException e1) {
            throw rethrow(e1);
        }
    }

    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        // Comparing canonical paths resolves .. segments; appending the separator stops /tmp/ab
        // from counting as inside /tmp/a, while the base folder itself still counts as inside.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    private static String relativePath(URI uri, File file) {
        String renamed = getRenamedFiles().get(file);
        if (renamed != null) {
            // For a renamed file, the parent's relative path is joined with the recorded original
            // name: a substitute /x/Payload/123 recorded as Info.plist under base /x/ yields
            // Payload/Info.plist.
            return uri.relativize(file.getParentFile().toURI()).getPath() + renamed;
        } else {
            return uri.relativize(file.toURI()).getPath();
        }
    }

    /**
     * Lazily creates the calling thread's map; each thread sees only its own, so renames recorded
     * on one thread are invisible to zip() running on another.
     */
    public static Map<File, String> getRenamedFiles() {
        Map<File, String> map = renamedFiles.get();
        if (map == null) {
            map = new HashMap<>();
            renamedFiles.set(map);
        }
        return map;
    }

    /**
     * Extracts the shallowest Info.plist into a temp file named after the IPA, parses it, and
     * deletes the temp file on every outcome; the cast assumes the plist root is a dictionary.
     */
    public static NSDictionary readInfoPlist(File ipaFile) {
        _log.debug("Try to read info.plist from iOS application file.");
        ValueHolder<File> infoPlistFile = new ValueHolder<>();
        try {
            File tempIpaPlist = TempFileManager.getInstance().findOrCreateTempFile(
                    "info" + ipaFile.getName(),
                    ".plist", null, true);
            infoPlistFile.set(tempIpaPlist);
            // With the leading slash, an Info.plist at the archive root, with no folder in front
            // of it, does not match.
            IpaUtils.extractShallowestEntry(ipaFile, tempIpaPlist, "/Info.plist");
            return (NSDictionary) PropertyListParser.parse(tempIpaPlist);
        } catch (IOException e) {
            _log.error("Failed to create temp file");
            throw new InternalException(e, "Failed to create temp file",
                    InternalException.INTERNAL_ERROR);
        } catch (Exception e) {
            // This branch also catches a missing Info.plist and a non-dictionary root, since both
            // surface as RuntimeExceptions, so they are reported as parse failures.
            _log.error("Failed to parse plist file");
            throw new InternalException(e, "Failed to parse plist file", InternalException.INTERNAL_ERROR);
        } finally {
            if (infoPlistFile.isPresent()) {
                FileUtils.deleteQuietly(infoPlistFile.get());
            }
        }
    }

    public static File prepareIpa(File file) {
        return IosAppIcon.open(file).createIconFile();
    }

    public static File prepareIpaTo(File file, File target) {
        return IosAppIcon.open(file).extractIcon(target);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The return type lets callers write throw rethrow(e), which tells the compiler that the
        // branch ends; the cast to T is erased, so the original checked exception is what actually
        // propagates.
        throw (T) thrown;
    }
}
