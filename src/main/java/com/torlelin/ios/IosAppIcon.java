/*
 * Finds the app icon inside a zipped iOS application and writes it out as a PNG. open checks that
 * the file exists; extractIcon first looks for icon names listed in Info.plist (the iPad key, then
 * the general key) and falls back to a fixed list of conventional file names. The chosen entry is
 * extracted to a temporary file, converted from CGBI to PNG, and the temporary file is deleted.
 * Info.plist is read at most once per instance and cached in infoPlist.
 */
package com.torlelin.ios;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.torlelin.device.instrumentation.ios.IpaUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.decoder.cgbi.CgbiToPngConverter;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.ValueHolder;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class IosAppIcon {

    final File appFile;
    NSDictionary infoPlist;
    /**
     * Icons are looked for exactly two slashes deep. For example, "Payload/X.app/icon.png" splits
     * into 3 parts, and 3 - 1 = 2.
     */
    private static final int ICON_DEPTH = 2;

    private static Logger _log = Logger.getLogger(IosAppIcon.class);

    private IosAppIcon(File appFile) {
        this.appFile = appFile;
    }

    public File createIconFile() {
        try {
            return extractIcon(
                    TempFileManager.getInstance().findOrCreateTempFile("appIcon." + appFile.getName(), ".png", null, true));
        } catch (java.io.UncheckedIOException e) {
            throw new InternalException(e, "Failed to create temp file", InternalException.INTERNAL_ERROR);
        }
    }

    public File extractIcon(File pngFile) {
        // Runs before the zip is opened. If no icon is found, the conventional lookup throws
        // before any temporary file exists.
        ZipArchiveEntry iconFileEntry = findIconEntry();

        // Lets the finally block delete the temporary file only if it was actually created.
        ValueHolder<File> tmpFile = new ValueHolder<>();

        try (ZipFile zipFile = new ZipFile(appFile)) {
            File cgbiFileName = TempFileManager.getInstance().findOrCreateTempFile(pngFile.getName(), ".temp", null, true);
            tmpFile.set(cgbiFileName);

            IpaUtils.extractZipEntry(zipFile, iconFileEntry, cgbiFileName);

            return convertToPng(cgbiFileName, pngFile);
        } catch (IOException e) {
            String ERROR_MESSAGE = "iOS - application file not found in path: " + appFile.getAbsolutePath();
            _log.error(ERROR_MESSAGE);
            throw new InternalException(e, ERROR_MESSAGE, InternalException.INTERNAL_ERROR);
        } finally {
            // The temporary CGBI file is removed on success and on failure alike; only pngFile
            // remains.
            if (tmpFile.isPresent()) {
                FileUtils.deleteQuietly(tmpFile.get());
            }
        }
    }

    private File convertToPng(File cgbiFileName, File pngFile) {
        try {
            new CgbiToPngConverter(cgbiFileName, pngFile).convert();
        } catch (IOException e) {
            throw new InternalException(e, "iOS - application icon - failed to convert file", InternalException.OPERATION_FAILURE);
        }
        return pngFile;
    }

    private ZipArchiveEntry findIconEntry() {
        // Names from the plist win, and the conventional names are tried only when the plist step
        // gives nothing.
        return findIconEntryInPlist()
                .orElseGet(this::findConventionalIconEntry);
    }

    private Optional<ZipArchiveEntry> findIconEntryInPlist() {
        final String ERROR_MESSAGE = "iOS - failed to get icon files' list from plist file.";
        NSObject iconsEntryKey;
        // The iPad key is tried first. getPlistEntry throws for an absent key, which triggers the
        // fallback to CFBundleIcons, and if both fail the result is empty.
        try {
            iconsEntryKey = getPlistEntry("CFBundleIcons~ipad");
        } catch (Exception e) {
            try {
                iconsEntryKey = getPlistEntry("CFBundleIcons");
            } catch (Exception ignored) {
                _log.warn(ERROR_MESSAGE);
                return Optional.empty();
            }
        }
        List<String> s = new ArrayList<>();
        try {
            // Expects a dictionary holding a CFBundlePrimaryIcon dictionary that holds a
            // CFBundleIconFiles array. Any missing key or wrong type is caught and logged, and s
            // then ends up empty.
            NSObject[] array = ((NSArray) ((NSDictionary) ((NSDictionary) iconsEntryKey).get("CFBundlePrimaryIcon"))
                    .get("CFBundleIconFiles")).getArray();
            for (NSObject ns : array) {
                s.add(ns.toString());
            }
        } catch (Exception e) {
            _log.info("Failed to read icons from plist, under key CFBundleIcons");
        }

        if (s.isEmpty()) {
            return Optional.empty();
        }

        try (ZipFile zipFile = new ZipFile(appFile)) {
            // Entries at icon depth whose path contains any listed name are sorted by name in
            // descending order, and the first is taken. For example, the name "AppIcon60x60"
            // matches both "…@2x.png" and "…@3x.png", and the @3x entry wins because '3' sorts
            // after '2'.
            return Collections.list(zipFile.getEntries())
                               .stream()
                               .filter(zipArchiveEntry -> ICON_DEPTH == zipArchiveEntry.getName().split("/").length - 1)
                               .filter(zipArchiveEntry -> containsAnyName(zipArchiveEntry.getName(), s))
                               .sorted(BY_NAME_DESCENDING)
                               .findFirst();
        } catch (IOException e) {
            String FILE_ERROR_MESSAGE = "iOS - application file not found in path: " + appFile.getAbsolutePath();
            _log.error(FILE_ERROR_MESSAGE);
            throw new InternalException(e, FILE_ERROR_MESSAGE, InternalException.INTERNAL_ERROR);
        }
    }

    /**
     * Throws instead of returning null, so callers can fall back by catching the exception.
     */
    private NSObject getPlistEntry(String key) {
        if (null == key || key.isEmpty()) {
            throw new InternalException(null,
                                    "Trying to retrieve invalid key from plist (key was null or empty)",
                                    InternalException.INTERNAL_ERROR);
        }
        NSObject obj = readInfoPlist().get(key);
        if (null == obj) {
            throw new InternalException(null,
                                    "key " + key + "  doesn't exist in plist",
                                    InternalException.INTERNAL_ERROR);
        }
        return obj;
    }

    private NSDictionary readInfoPlist() {
        // Info.plist is read from the archive only on first use; later calls return the cached
        // dictionary.
        if (null == infoPlist) {
            infoPlist = IpaUtils.readInfoPlist(appFile);
        }
        return infoPlist;
    }

    public static IosAppIcon open(File appFile) {
        if (null == appFile || !appFile.exists()) {
            throw new InternalException(new FileNotFoundException(),
                                    "iOS - application file doesn't exist. File path: " + appFile,
                                    InternalException.OPERATION_FAILURE);
        }
        return new IosAppIcon(appFile);
    }

    /**
     * Matches by substring rather than equality, and returns on the first name found.
     */
    private boolean containsAnyName(String s, List<String> s1) {
        for (String s2 : s1) {
            if (s.contains(s2))
                return true;
        }
        return false;
    }

    private final static Comparator<ZipArchiveEntry> BY_NAME_DESCENDING =
            (z1, z2) -> -z1.getName().compareTo(z2.getName());


    private ZipArchiveEntry findConventionalIconEntry() {
        // The map is keyed by lowercased file name. The preference list is walked in order and the
        // first name present wins.
        Map<String, ZipArchiveEntry> entries = listConventionalIcons();
        for (String conventionalIconName : CONVENTIONAL_ICON_NAMES) {
            if (entries.containsKey(conventionalIconName)) {
                _log.debug("Found icon file, by conventional file names: " + conventionalIconName);
                return entries.get(conventionalIconName);
            }
        }
        throw new InternalException(null,"iOS - No icon found matching any of the known conventional names",
                                InternalException.OPERATION_FAILURE);
    }

    private Map<String, ZipArchiveEntry> listConventionalIcons() {
        try (ZipFile zipFile = new ZipFile(appFile)) {
            return Collections.list(zipFile.getEntries()).stream()
                    .filter(e -> e.getName().split("/").length - 1 == ICON_DEPTH
                                && e.getName().toLowerCase().startsWith("payload"))
                    .filter(e -> CONVENTIONAL_ICON_NAME_SET
                                                    .contains(e.getName().split("/")[2].toLowerCase()))
                    .collect(Collectors.toMap(e -> e.getName().split("/")[2].toLowerCase(), e -> e));
        } catch (IOException e) {
            String ERROR_MESSAGE = "Failed to handle zip file";
            _log.error(ERROR_MESSAGE, e);
            throw new InternalException(e, ERROR_MESSAGE, InternalException.INTERNAL_ERROR);
        }
    }

    /**
     * In the order of preference.
     */
    private static final List<String> CONVENTIONAL_ICON_NAMES = Arrays.asList(
            "icon-60@3x.png",
            "icon-76@2x.png",
            "icon-72@2x.png",
            "icon-60@2x.png",
            "icon@2x.png",
            "icon-76.png",
            "icon-72.png",
            "icon.png"
    );

    /**
     * Holds the same names as the list for membership checks; the list keeps the order of
     * preference.
     */
    private static final Set<String> CONVENTIONAL_ICON_NAME_SET = Sets.newLinkedHashSet(CONVENTIONAL_ICON_NAMES);
}
