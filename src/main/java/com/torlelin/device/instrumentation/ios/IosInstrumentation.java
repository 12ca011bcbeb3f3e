/*
 * Unpacks an iOS .ipa into a temporary work folder, reads the app's Info.plist, and can inject a
 * test dylib into the executable, re-sign every binary and zip the result into a new .ipa. The
 * constructor does the extraction, metadata read and tool unpacking. Callers then check
 * getInstrumentationStatus, may set a profile or an output override, and call instrument() or
 * resign(). Both of those delete the temp folders when they finish, so each instance serves one
 * run. Signing uses codesign on macOS and the bundled ldid, openssl and lipo tools elsewhere. The
 * state they share is workDir, tempDir, appFolder, bundleId, provisionProfile and
 * entitlementsFile. Static helpers provide the command-line entry point, conversion of localized
 * plists to properties, validation of signing details and reading of a bundle id.
 */
package com.torlelin.device.instrumentation.ios;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.ConfigurableProperties;
import com.torlelin.device.ios.profile.ProfileInstaller;
import com.torlelin.device.ios.profile.DeviceProfile;
import com.torlelin.device.ios.profile.ProvisioningProfileManager;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.EntitlementsUtils;
import com.torlelin.utils.LoggerOutputStream;
import com.torlelin.utils.PlistUtils;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.ProgressListener;
import com.torlelin.utils.CommonFuncs;
import com.google.common.base.Joiner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.python.core.PyException;
import org.python.google.common.collect.Lists;
import org.python.util.PythonInterpreter;
import org.xml.sax.SAXParseException;

/**
 * A class that handles instrumentation logic for iOS .IPA file
 */
public class IosInstrumentation {

    /**
     * Copied into the app folder by instrument(). checkInstrumentation treats its presence as
     * proof of earlier instrumentation, and its name without the extension ("TestLib") becomes its
     * ldid signing identifier.
     */
    public static final String testLibName = "TestLib.dylib";
    /**
     * Copied under this name and then renamed to testLibName, so all later steps only ever see
     * testLibName on disk.
     */
    public static final String vanillaTestLibName = "TestLib_Vanilla.dylib";
    public static final String codeResourcesName = "CodeResources";

    static Logger _log = org.apache.log4j.Logger.getLogger(IosInstrumentation.class);
    /**
     * Static, so Python patching is serialized across every instance and thread in the JVM, not
     * just within one object.
     */
    private static final Object lock = new Object();

    private File ipaFile;
    private File profileFile;
    /**
     * Holds the output folder until createIpa runs, then the path of the created .ipa file;
     * getOutputFile returns whichever is current.
     */
    private File outputFile;

    private String signingIdentity;

    /**
     * The extracted .ipa contents; everything under it is zipped back into the output by
     * createIpa.
     */
    private File workDir;

    /**
     * Holds the tools unpacked from the bundled zip and intermediate files: extracted keys,
     * ents.xml and per-architecture slices. Tool commands run with this as their working
     * directory.
     */
    private File tempDir;

    /**
     * The .app folder name without its ".app" suffix; used as a fallback executable name.
     */
    private String appName;
    private String executableName;

    private String bundleId;
    private String bundleVersion;
    private String bundleName;

    /**
     * The first *.app folder found under workDir; all Info.plist reads and writes and signing work
     * happen inside it.
     */
    private File appFolder;

    private ProgressListener progressListener;
    /**
     * Set by prepareEntitlements to tempDir/ents.xml. While null, codesign runs without
     * --entitlements.
     */
    private File entitlementsFile;
    /**
     * Parsed from profileFile at most once, because loadProvisionProfile does nothing while this
     * is non-null.
     */
    private DeviceProfile provisionProfile = null;
    private File outputOverride = null;
    /**
     * Cached result of checkInstrumentation; null until first asked.
     */
    private InstrumentationStatus instrumentationStatus;
    /**
     * Switched on by findOverrideEntitlements when a per-bundle override path is configured and
     * never switched off afterwards.
     */
    private boolean usesOverrideEntitlements = false;
    private boolean includeBasicFrameworksOnly = false;
    public static final String basicFrameworksProperty = "ios.instrument.with.basic.frameworks";
    /**
     * The full property key is this prefix plus the bundle id for the app, or plus the bundle id
     * and "_plugins" for app extensions.
     */
    public static final String overrideEntitlementsPathPrefix = "override.entitlements.file.path_";
    public static final String fixKeychainProperty = "ios.entitlements.fix.keychain";

    /**
     * @param ipaFile the .ipa file to process
     */
    public IosInstrumentation(File ipaFile, File outputFolder, String identity, File profileFile, ProgressListener progressListener) {
        // The order matters: the profile is parsed first, then the two temp folders are made, then
        // load() unpacks the .ipa. Construction is therefore slow and leaves folders on disk that
        // only cleanUp removes.
        this.ipaFile = ipaFile;
        this.progressListener = progressListener;
        this.outputFile = outputFolder;
        this.signingIdentity = identity;
        setProfileFile(profileFile);

        this.workDir = TempFileManager.getInstance().newTempDirectory();
        this.tempDir = TempFileManager.getInstance().newTempDirectory();
        tempDir.mkdirs();

        _log.debug("work dir: " + workDir);
        // Throws InternalException if the archive has no *.app folder, so a constructed instance
        // always has appFolder and bundle metadata.
        load();
    }

    public void setProvisionProfile(DeviceProfile provisionProfile) {
        this.provisionProfile = provisionProfile;
        // A null profile leaves profileFile unchanged. Otherwise the profile's own file replaces
        // it, and signing later copies that file in as embedded.mobileprovision.
        if (provisionProfile != null) {
            this.profileFile = provisionProfile.getProfileFile();
        }
    }

    public void readBasicFrameworksProperty() {
        // Only the exact string "true" enables the flag; a missing value or any other text sets it
        // back to false.
        if ("true".equals(AppConfiguration.getInstance().getProperty(basicFrameworksProperty))) {
            _log.debug("iOS instrumentation - found property to include only basic frameworks.");
            includeBasicFrameworksOnly = true;
        } else {
            includeBasicFrameworksOnly = false;
        }
    }

    public void setIncludeBasicFrameworksOnly(boolean includeBasicFrameworksOnly) {
        this.includeBasicFrameworksOnly = includeBasicFrameworksOnly;
    }

    public boolean isIncludeBasicFrameworksOnly() {
        return includeBasicFrameworksOnly;
    }

    public static void writeLocalizedProperties(File f, File baseDir, Boolean sorted) {
        // For every entry named *.lproj, builds one properties file named after the part before
        // the last dot. For example, "en.lproj" becomes en.properties and "zh-Hans.lproj" becomes
        // zh-Hans.properties. listFiles returns null when f is not a folder, which here gives an
        // empty loop.
        for (File lprojDir : Optional.ofNullable(f.listFiles()).orElse(new File[] {})) {
            if (lprojDir.getName().endsWith(".lproj")) {
                String lang = lprojDir.getName().substring(0, lprojDir.getName().lastIndexOf('.'));
                ConfigurableProperties p = new ConfigurableProperties();

                if (lprojDir.isDirectory()) {
                    // Every plist under the language folder, at any depth, is merged into one
                    // Properties object; a later file overwrites an earlier key of the same name.
                    loadPlistDirectory(lprojDir, p);
                } else {
                    // A plain file whose name ends in .lproj is parsed as a plist itself.
                    parsePlistInto(p, lprojDir);
                }

                File propertiesFile = new File(baseDir, lang + ".properties");
                // Storing failures are only logged, so other languages are still written; the
                // sorted flag is handed through to ConfigurableProperties.store.
                try {
                    FileWriter fw = new FileWriter(propertiesFile);
                    p.store(fw,  null, sorted);
                    fw.close();
                } catch (Exception exception) {
                    _log.warn("Could not store file " + propertiesFile, exception);
                }
            }
        }
    }

    private static void loadPlistDirectory(File f, Properties props) {
        // Depth-first walk: files are parsed as plists and subfolders are walked the same way; an
        // unreadable folder yields null and is skipped.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    parsePlistInto(props, child);
                } else {
                    loadPlistDirectory(child, props);
                }
            }
        }
    }

    private static void parsePlistInto(Properties p, File plist) {
        NSDictionary plistProps = null;

        try {
            // The root must be a dictionary. Each top-level value is stored as its toString text,
            // so nested arrays or dictionaries become their text form. A non-dictionary root
            // throws ClassCastException, which lands in the generic catch below.
            plistProps = (NSDictionary) PropertyListParser.parse(plist);
            for (String k : plistProps.allKeys()) {
                p.put(k, plistProps.objectForKey(k).toString());
            }
        } catch (StringIndexOutOfBoundsException exception) {
            _log.debug("Could not parse, file may be empty. " + plist.getName());
        } catch (ParseException exception) {
            _log.debug("Could not parse file. " + plist.getName());
        } catch (SAXParseException exception) {
            _log.debug("Could not parse, file may not contain plist. " + plist.getName());
        } catch (Exception exception) {
            _log.warn("Could not parse. " + plist.getName(), exception);
        }
    }

    public static void validateSigningDetails(String signingDetails) {
        // Expects "p12path;passphrase" with an optional third path; any failure throws a
        // RuntimeException carrying the last error text set. Off Windows only the token count is
        // checked. On Windows the files must exist, the PKCS12 store must open with the
        // passphrase, and one X.509 certificate in it must be valid right now.
        String error = "Failure. Signing details are not configured.";
        if (signingDetails != null) {
            String[] tokens = signingDetails.split(";");
            if (tokens.length < 2) {
                signingDetails = null;
                error = "Failure. Signing details are invalid.";
            }
            if (OperatingSystemUtil.isWindows()) {
                File p12File = new File(tokens[0]);
                if (!p12File.exists()) {
                    signingDetails = null;
                    error = "Failure. Signing details are invalid: " + tokens[0] + " does not exist.";
                }
                // The optional third token is only checked for existence, never opened.
                if (tokens.length >= 3 && !new File(tokens[2]).exists()) {
                    signingDetails = null;
                    error = "Failure. Signing details are invalid: " + tokens[2] + " does not exist.";
                }
                if (signingDetails != null) {
                    FileInputStream fis1 = null;
                    try {
                        fis1 = new FileInputStream(new File(tokens[0]));
                        // The passphrase may be stored with an "ENCRYPT:" prefix and is converted
                        // before use.
                        String passphrase = encryptConvert(tokens[1]);
                        KeyStore keystore = KeyStore.getInstance("PKCS12");
                        keystore.load(fis1, passphrase.toCharArray());
                        boolean isValidateCertificate = false;
                        Enumeration<String> aliases = keystore.aliases();
                        // An empty keystore only warns here; the loop below then finds no
                        // certificate, so validation still fails.
                        if (!aliases.hasMoreElements()) {
                            _log.warn("Failure. The certificate file seems to be empty.");
                        }

                        // Certificates are tried in alias order; an expired or not-yet-valid one
                        // is logged and the next is tried, and the first valid one ends the loop.
                        while (aliases.hasMoreElements()) {
                            Certificate certificate = keystore.getCertificate(aliases.nextElement());
                            if (certificate instanceof X509Certificate) {
                                try {
                                    ((X509Certificate) certificate).checkValidity();
                                    isValidateCertificate = true;
                                    break;
                                } catch (Exception e) {
                                    _log.warn("Configured certificate is not valid", e);
                                }
                            }
                        }
                        if (!isValidateCertificate) {
                            signingDetails = null;
                            error = "Configured certificate is not valid";
                        }
                    } catch (IOException exception) {
                        signingDetails = null;
                        error = "Can't access file " + tokens[0];
                    } catch (GeneralSecurityException exception) {
                        signingDetails = null;
                        error = "Cannot load the certificate file " + tokens[0] + " : " + exception.getMessage();
                    } finally {
                        if (fis1 != null) {
                            try {
                                fis1.close();
                            } catch (IOException e) {
                                //Ignore
                            }
                            fis1 = null;
                        }
                    }
                }
            }
        }
        if (signingDetails == null) {
            throw new RuntimeException(error);
        }
    }

    private static String encryptConvert(String str) {
        // Values without the "ENCRYPT:" prefix, or null, come back unchanged.
        String ret = str;
        if (null != str) {
            if (str.startsWith("ENCRYPT:")) {
                try {
                    // The 8-character prefix is stripped before decrypting.
                    String decrypt = EncryptUtils.decrypt(str.substring(8), "ENCRYPTION_KEY_PLACEHOLDER");
                    // A decrypted value counts only if it starts with a NUL character, which is
                    // then removed. Otherwise, or on any error, the original prefixed text is
                    // returned.
                    if (decrypt.startsWith("\0")) {
                        ret = decrypt.substring(1);
                    }
                } catch (Exception e) {
                    _log.error("Failed to process encrypted value", e);
                }
            }
        }
        return ret;
    }

    public static void main(String[] argv) {
        // "-h" shows help only as the sole argument; unknown commands print a message and the
        // usage text.
        if (argv.length == 0 || (argv.length == 1 && argv[0].equals("-h"))) {
            printUsage();
            return;
        } else if ("list-provisions".equals(argv[0])) {
            listProvisions();
        } else if ("instrument".equals(argv[0])) {
            runInstrument(argv);
        } else if ("info".equals(argv[0])) {
            runInfo(argv);
        } else if ("change_bundle_id".equals(argv[0])) {
            runChangeBundleId(argv);
        } else if ("compare".equals(argv[0])) {
            compareFiles(argv);
        } else if ("resign".equals(argv[0])) {
            runResign(argv);
        } else if ("resign-app".equals(argv[0])) {
            runResignApp(argv);
        } else if ("entitlements".equals(argv[0])) {
            runEntitlements(argv);
        } else {
            System.out.println("Invalid parameters");
            printUsage();
        }
    }

    private static void listProvisions() {
        // Column widths start at 16 and grow to the longest name or bundle id found, then are
        // capped at 128 below. For example, a 40-character name makes the name column 40 wide.
        ArrayList<DeviceProfile> list = ProvisioningProfileManager.getInstance().getProfiles();
        int maxNamesLength = 16;
        int maxBundleIdsLength = 16;
        for (DeviceProfile p : list) {
            final String bundleId = p.getBundleId();
            if (bundleId != null) {
                maxBundleIdsLength = Math.max(maxBundleIdsLength, bundleId.length());
            }
            final String name = p.getName();
            if (name != null) {
                maxNamesLength = Math.max(maxNamesLength, name.length());
            }
        }

        // limit the column widths for name and bundle id to 128
        final int nameLimit = Math.min(maxNamesLength, 128);
        final int bundleIdLimit = Math.min(maxBundleIdsLength, 128);
        printProvisions(list, nameLimit, bundleIdLimit, buildProvisionHeader(nameLimit, bundleIdLimit));
    }

    private static void printProvisions(ArrayList<DeviceProfile> list, int nameLimit, int bundleLimit, StringBuilder header) {
        // Rows are numbered from 1 in the order the profile manager returns them.
        int index = 1;
        System.out.println("Provisions profile list:");
        System.out.println();
        System.out.println(header);
        for (DeviceProfile p : list) {
            System.out.println(index + "\t" + p.formatRow(nameLimit, bundleLimit));
            ++index;
        }
    }

    private static StringBuilder buildProvisionHeader(int nameLimit, int bundleLimit) {
        final StringBuilder header = new StringBuilder();
        header.append("#").append("\t");
        // Fixed at 36 characters, the length of a UUID written in its usual text form.
        header.append(CommonFuncs.padRight("- UUID -", 36)).append("\t");
        header.append(CommonFuncs.padRight("- Name -", nameLimit)).append("\t");
        header.append(CommonFuncs.padRight("- AppID -", bundleLimit)).append("\t");
        header.append(CommonFuncs.padRight("- Type -", 12)).append("\t");
        header.append("- Expiration -");
        return header;
    }

    private static void compareFiles(String[] argv) {
        // Takes two plist paths with no argument-count check. When a root holds a "files" key,
        // that sub-dictionary is compared instead of the whole file.
        File fileToCompare = new File(argv[1]);
        File referenceFile = new File(argv[2]);

        NSDictionary fileToCompareInfo;
        try {
            fileToCompareInfo = (NSDictionary) PropertyListParser.parse(fileToCompare);
            if (fileToCompareInfo.objectForKey("files") != null) {
                fileToCompareInfo = (NSDictionary) fileToCompareInfo.objectForKey("files");
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not parse " + fileToCompare.getName(), e);
        }
        NSDictionary referenceFileInfo;
        try {
            referenceFileInfo = (NSDictionary) PropertyListParser.parse(referenceFile);
            if (referenceFileInfo.objectForKey("files") != null) {
                referenceFileInfo = (NSDictionary) referenceFileInfo.objectForKey("files");
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not parse " + referenceFile.getName(), e);
        }

        PlistUtils.comparePlistFiles(fileToCompare, referenceFile, fileToCompareInfo, referenceFileInfo);
    }

    private static void runChangeBundleId(String[] argv) {
        // Arguments are the new bundle id, the source .ipa and the output folder.
        if (argv.length < 4) {
            System.out.println("Expected ipa filename, target folder");
            printUsage();
            return;
        }
        String newBundleId = argv[1];
        File ipaFile = new File(argv[2]);
        File outputFolder = new File(argv[3]);
        IosInstrumentation ii = new IosInstrumentation(ipaFile, outputFolder, null, null, new DefaultProgressListener());
        try {
            // Only an app whose status is YES is changed; every other status prints the
            // already-instrumented message.
            if (ii.getInstrumentationStatus() != InstrumentationStatus.YES) {
                System.out.println("The .IPA file provided is already instrumented.");
            } else {
                ii.changeBundleIdAndCreateIpa(newBundleId);
                System.out.println("Created ipa " + ii.getOutputFile());
            }
        } finally {
            // The temp folders are removed even when the change or the zip step throws.
            ii.cleanUp();
        }
    }

    private static void runInfo(String[] argv) {
        if (argv.length < 2) {
            System.out.println("Expected ipa filename");
            printUsage();
            return;
        }
        File ipaFile = new File(argv[1]);
        // The .ipa path is also passed as the output folder because nothing is written; only the
        // metadata read by the constructor is used.
        IosInstrumentation ii = new IosInstrumentation(ipaFile, ipaFile, null, null, new DefaultProgressListener());
        String bundleId = ii.getBundleId();
        String bundleVersion = ii.getBundleVersion();

        System.out.println("Bundle ID: " + bundleId);
        System.out.println("Bundle Version: " + bundleVersion);
    }

    private static void runEntitlements(String[] argv) {
        if (argv.length < 2) {
            System.out.println("Expected ipa filename");
            printUsage();
            return;
        }
        File ipaFile = new File(argv[1]);
        IosInstrumentation ii = new IosInstrumentation(ipaFile, ipaFile, null, null, new DefaultProgressListener());
        // Prints only the XML part of the entitlements read from the app executable.
        String entitlements = ii.getAppEntitlements();
        System.out.println(entitlements);
    }

    private static void runInstrument(String[] argv) {
        if (argv.length < 3) {
            System.out.println("Expected ipa filename and target folder");
            printUsage();
            return;
        }
        File ipaFile = new File(argv[1]);
        File outputFolder = new File(argv[2]);
        // Optional arguments by position: profile UUID, output file override, and a
        // basic-frameworks flag. Boolean.parseBoolean gives true only for a case-insensitive
        // "true".
        String profileId = argv.length > 3 ? argv[3] : null;
        File outputFileOverride = argv.length > 4 ? new File(argv[4]) : null;
        boolean readIncludeBasicFrameworksOnly = false;
        try {
            readIncludeBasicFrameworksOnly = argv.length > 5 ? Boolean.parseBoolean(argv[5]) : false;
        } catch (NumberFormatException ex) {
            _log.error("Failed to parse boolean for 'basic frameworks only' flag. Defaulting to false.", ex);
            readIncludeBasicFrameworksOnly = false;
        }
        boolean includeBasicFrameworksOnly = readIncludeBasicFrameworksOnly;
        // The profile is looked up before the costly constructor runs, so an unknown UUID fails
        // early. An empty UUID is allowed and simply means no profile.
        DeviceProfile pp = profileId != null ? ProvisioningProfileManager.getInstance().getProfileByUuid(profileId) : null;
        if (profileId != null && !profileId.isEmpty() && pp == null) {
            throw new InvalidParameterException("profile " + profileId + " was not found");
        }

        IosInstrumentation ii = new IosInstrumentation(ipaFile, outputFolder, null, null, new DefaultProgressListener());
        try {
            if (ii.getInstrumentationStatus() != InstrumentationStatus.YES) {
                System.out.println("The .IPA file provided is already instrumented.");
            } else {
                if (pp != null) {
                    // Replaces any profile given to the constructor; its file becomes the one
                    // embedded during signing.
                    ii.setProvisionProfile(pp);
                }
                if (outputFileOverride != null) {
                    ii.setOutputOverride(outputFileOverride);
                }
                ii.setIncludeBasicFrameworksOnly(includeBasicFrameworksOnly);
                System.out.println("Start Instrumentation ...");
                ii.instrument();
                System.out.println("Created ipa " + ii.getOutputFile());
            }
        } finally {
            ii.cleanUp();
        }
    }

    private static void runResignApp(String[] argv) {
        if (argv.length < 3) {
            System.out.println("Expected ipa filename and target folder");
            printUsage();
            return;
        }
        File ipaFile = new File(argv[1]);
        File outputFolder = new File(argv[2]);
        String profileId = argv.length > 3 ? argv[3] : null;
        File outputFileOverride = argv.length > 4 ? new File(argv[4]) : null;
        DeviceProfile pp = profileId != null ? ProvisioningProfileManager.getInstance().getProfileByUuid(profileId) : null;
        if (profileId != null && !profileId.isEmpty() && pp == null) {
            throw new InvalidParameterException("profile " + profileId + " was not found");
        }
        // Same argument layout as instrument, but it skips the status check and only re-signs.
        IosInstrumentation ii = new IosInstrumentation(ipaFile, outputFolder, null, null, new DefaultProgressListener());
        try {
            if (pp != null) {
                ii.setProvisionProfile(pp);
            }
            if (outputFileOverride != null) {
                ii.setOutputOverride(outputFileOverride);
            }
            System.out.println("Start Resigning ...");
            ii.resign();
            System.out.println("Created ipa " + ii.getOutputFile());
        } finally {
            ii.cleanUp();
        }
    }

    private static void runResign(String[] argv) {
        // Arguments are app mode, source .ipa, output folder and target device id; the output
        // folder is created up front.
        if (argv.length < 5) {
            System.out.println("Expected app mode, ipa filename, target folder and target device id");
            printUsage();
            return;
        }

        AppMode appMode = new AppMode(argv[1]);
        File ipaFile = new File(argv[2]);
        File outputFolder = new File(argv[3]);
        String deviceId = argv[4];
        if (!outputFolder.exists() && !outputFolder.mkdirs()) {
            throw new IllegalStateException("Could not create folder " + outputFolder);
        }

        IosInstrumentation ii = new IosInstrumentation(ipaFile, outputFolder, null, null, new DefaultProgressListener());
        try {
            // Set profile description
            ProvisioningProfileManager m = ProvisioningProfileManager.getInstance();
            // The profile is picked by the manager for the given device id rather than by UUID.
            ii.setProvisionProfile(m.selectProfile(deviceId, true));
            ii.resign();
            System.out.println("Created ipa " + ii.getOutputFile());
        } finally {
            ii.cleanUp();
        }
    }

    /**
     * Prints usage information
     */
    private static void printUsage() {
        System.out.println("Usage:");
        System.out.println("\tiosinstrumentation instrument source_ipa target_ipa_folder");
        System.out.println("\tiosinstrumentation info source_ipa ");
        System.out.println("\tiosinstrumentation change_bundle_id new.bundle.id source_ipa target_ipa_folder ");
        System.out.println("\tiosinstrumentation resign app_mode source_ipa target_ipa_folder target_device_udid");
        System.out.println("\t\t\t  app_mode is one of {seetest, seetestmanual, cloud}");
        return;
    }

    public static String readBundleId(final File ipaFile) {
        // Element 0 of the id-and-version pair.
        return readBundleIdAndVersion(ipaFile)[0];
    }

    public static String[] readBundleIdAndVersion(File ipaFile) {
        File tempDir = null;
        try {
            // extract Info.plist from the ipa file to 'work folder'
            tempDir = TempFileManager.getInstance().newTempDirectory();
            final File infoPlist = new File(tempDir, "Info.plist");
            IpaUtils.extractShallowestEntry(ipaFile, infoPlist, "/Info.plist");
            final byte[] infoPlistContent = FileUtils.readFileToByteArray(infoPlist);
            NSDictionary rootDict = null;
            try {
                rootDict = (NSDictionary) PropertyListParser.parse(infoPlistContent);
            } catch (Exception e) {
                throw new RuntimeException("Could not parse " + infoPlist.getName(), e);
            }
            // A missing key yields the text "null" through String.valueOf rather than a null
            // reference.
            return new String[] {
                String.valueOf(rootDict.objectForKey("CFBundleIdentifier")),
                String.valueOf(rootDict.objectForKey("CFBundleVersion"))
            };
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // The temporary folder is deleted on success and on failure alike.
            if (tempDir != null) {
                FileUtils.deleteQuietly(tempDir);
            }
        }
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getBundleVersion() {
        return bundleVersion;
    }

    public File getIpaFile() {
        return ipaFile;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public String getSigningIdentity() {
        return signingIdentity;
    }

    public void setSigningIdentity(String identity) {
        this.signingIdentity = identity;
    }

    private void setProfileFile(File profileFile) {
        // Parsing happens only if no profile object is loaded yet, so a later call with a
        // different file keeps the existing profile.
        this.profileFile = profileFile;
        loadProvisionProfile();
    }

    @SneakyThrows
    private void extractBundledZip() {
        // Copies the classpath resource /l.zip into tempDir and unpacks it there. The later steps
        // expect openssl, lipo, ldid, the patch tools and the certificate files at the top of
        // tempDir.
        File outputZipPath = new File(tempDir, "l.zip");
        InputStream inputLZip = getClass().getResourceAsStream("/l.zip");
        FileUtils.copyInputStreamToFile(inputLZip, outputZipPath);
        IpaUtils.extractArchive(outputZipPath, tempDir);
        outputZipPath.delete();
    }

    /**
     * Extracts IPA file to {@code workDir}
     */
    private void load() {
        // Steps in order: unpack the .ipa, locate the .app folder, read its Info.plist, unpack the
        // bundled tools, and parse the profile if one is set.
        progressListener.setProgressStat(1, "Loading application metadata");
        IpaUtils.extractArchive(ipaFile, workDir);

        // read Info.plist
        appFolder = findAppFolder(workDir);
        if (appFolder == null) {
            throw new InternalException(null, "Found no *.app folder in " + ipaFile.getAbsolutePath(), InternalException.USER_INPUT_ERROR);
        }
        loadAppMetadata(appFolder);

        // extract bundled tools
        extractBundledZip();

        loadProvisionProfile();
    }

    public static File findAppFolder(final File folder) {
        // Depth-first search in listFiles order, which the platform does not fix, so with several
        // *.app folders the one chosen can differ; the start folder itself counts if its name ends
        // in .app.
        File appFolder = findAppFolderRecursive(folder);
        if (appFolder == null) {
            _log.debug("Found no *.app folder under directory " + folder.getAbsolutePath());
        }
        return appFolder;
    }

    private static File findAppFolderRecursive(final File folder) {
        if (folder.getName().endsWith(".app")) {
            return folder;
        }
        for (File file : Optional.ofNullable(folder.listFiles()).orElse(new File[] {})) {
            if (file.isDirectory()) {
                File appFolder = findAppFolderRecursive(file);
                if (appFolder != null) {
                    return appFolder;
                }
            }
        }
        return null;
    }

    private void loadProvisionProfile() {
        // A profile that cannot be read is only logged, leaving provisionProfile null, so signing
        // proceeds without profile data.
        if (profileFile != null && provisionProfile == null) {
            try (FileInputStream is = new FileInputStream(profileFile)) {
                provisionProfile = new DeviceProfile(profileFile.getName(), is);
            } catch (IOException e) {
                _log.warn("Could not parse provisioning profile " + profileFile);
            }
        }
    }

    public InstrumentationStatus getInstrumentationStatus() {
        // Computed once; later calls return the cached value even if files changed since.
        if (null == instrumentationStatus) {
            instrumentationStatus = checkInstrumentation();
        }
        return instrumentationStatus;
    }

    private InstrumentationStatus checkInstrumentation() {
        progressListener.setProgressStat(2, "Checking instrumentation");

        try {
            // Tries the folder-derived name, then CFBundleName, then findExecutable.
            // findExecutable throws if none of its candidates exist, and that exception is not
            // caught here.
            File appFile = new File(appFolder, appName);
            if (!appFile.exists()) {
                appFile = new File(appFolder, bundleName);
            }
            if (!appFile.exists()) {
                appFile = findExecutable();
            }
            if (new File(appFolder, testLibName).exists()) {
                _log.info("Application was already instrumented.");
                return InstrumentationStatus.ALREADY_INSTRUMENTED;
            }
            // A marker byte string found anywhere in the executable also counts as already
            // instrumented.
            if (BinaryContentChecker.containsBytes(appFile, "ExperiTestDumpCommand".getBytes())) {
                _log.info("Application " + appName + " is already instrumented.");
                return InstrumentationStatus.ALREADY_INSTRUMENTED;
            }

            // Any encrypted Mach-O header blocks instrumentation. If the binary cannot be read as
            // Mach-O, that is only logged and the result falls through to YES.
            MachOReader reader = null;
            try {
                reader = new MachOReader(appFile.getAbsolutePath());
                // In a fat binary every slice is checked, and one encrypted slice is enough to
                // refuse.
                if (reader.isFat()) {
                    List<MachOSlice> slices = reader.getFatBinary().getSlices();
                    for (MachOSlice slice : slices) {
                        if (slice.getHeader().encrypted) {
                            _log.info("Application " + appName + " is encrypted, can not instrument it.");
                            return InstrumentationStatus.NO_ENCRYPTED;
                        }
                    }
                } else {
                    if (reader.getMachO().getHeader().encrypted) {
                        _log.info("Application " + appName + " is encrypted, can not instrument it.");
                        return InstrumentationStatus.NO_ENCRYPTED;
                    }
                }
            } catch (IOException e) {
                _log.error("Cloud not process Mach-O binary", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (IOException e) {
            // Reading failures from the existence or marker checks turn into NO_UNKNOWN instead of
            // an exception.
            _log.error("Failure. Cannot test the application " + appFolder, e);
            return InstrumentationStatus.NO_UNKNOWN;
        }
        return InstrumentationStatus.YES;
    }

    /**
     * Generates signing keys. <b>This is a Windows-only feature</b>.<br>
     * <br>
     * Extracts the private key and the certificate from the p12 file of the provisioning profile into PEM and DER files.
     * @return the p12 password on Windows, {@code null} otherwise
     */
    private String prepareSigningKeys() {
        // Requires a profile on Windows, since its key file and password are read here. The three
        // openssl runs write keys\priv.pem, keys\cert.pem and keys\cert.cer relative to tempDir,
        // which are the files signFile hands to ldid. Each run throws on a non-zero exit.
        if (OperatingSystemUtil.isWindows()) {
            if (!provisionProfile.getKeyFile().exists()) {
                throw new RuntimeException("Signing key (p12) was not found at path: " + provisionProfile.getKeyFile());
            }
            // Only records the profile's file, because loadProvisionProfile skips parsing when a
            // profile is already loaded.
            setProfileFile(provisionProfile.getProfileFile());

            String p12password = provisionProfile.getPassword();
            Map<String, String> env = new HashMap<>();
            File config = new File(tempDir, "openssl.cfg");
            // Points openssl's config and random-seed files into tempDir, so the unpacked config
            // file is used.
            env.put("OPENSSL_CONF", config.getAbsolutePath());
            env.put("RANDFILE", new File(tempDir, "openssl.rnd").getAbsolutePath());
            // extract private key
            String openssl = new File(tempDir, "openssl.exe").getAbsolutePath();
            // The p12 password is used both to read the p12 and to protect priv.pem, so signFile
            // can pass the same password to ldid.
            CommandResult res = runProcessWithEnv(tempDir, 10000, env, openssl, "pkcs12", "-in", provisionProfile.getKeyFile().getAbsolutePath(), "-passin", "pass:" + p12password,
                    "-nocerts", "-out", "keys\\priv.pem", "-passout", "pass:" + p12password);

            checkProcess(res, "Cannot extract the information from signing key: ", res.result);

            // extract certificate
            res = runProcessWithEnv(tempDir, 10000, env, openssl, "pkcs12", "-in", provisionProfile.getKeyFile().getAbsolutePath(), "-passin", "pass:" + p12password,
                    "-clcerts", "-out", "keys\\cert.pem", "-passout", "pass:" + p12password);

            checkProcess(res, "Cannot extract the information from signing key: ", res.result);

            // convert the certificate into binary .cer format
            res = runProcessWithEnv(tempDir, 10000, env, openssl, "x509", "-in", "keys\\cert.pem", "-out", "keys\\cert.cer", "-outform", "DER"
            );

            checkProcess(res, "Cannot extract the information from signing key: ", res.result);
            return p12password;
        }
        return null;
    }

    private void resolveSigningIdentity() {
        // An explicitly set identity wins. Without one, and with a profile file, the first
        // identity ProfileInstaller reports is used; without a profile file the identity stays
        // null.
        if (signingIdentity == null) {
            if (profileFile != null) {
                String[] identities = ProfileInstaller.getSigningIdentities(true, profileFile);
                if (identities == null || identities.length <= 0) {
                    throw new IllegalStateException("Could not fin signing identity for given profile " + provisionProfile);
                }
                // take the first identity found
                signingIdentity = identities[0];
            }
        }
    }

    public void changeBundleIdAndCreateIpa(String newBundleId) {
        // No signing happens here, so the zipped app keeps its old _CodeSignature next to the
        // edited Info.plist; the caller is responsible for cleanUp.
        changeBundleId(newBundleId);
        createIpa();
    }

    public void setOutputOverride(File out) {
        outputOverride = out;
    }

    private void changeBundleId(String newBundleId) {
        _log.debug("Changing bundle id to " + newBundleId);
        File infoPlist = new File(appFolder, "Info.plist");
        NSDictionary rootDict = null;
        try {
            // The plist is always written back as XML, even if it was binary. The bundleId field
            // is not changed here; updateBundleIdFromProfile updates it itself.
            rootDict = (NSDictionary) PropertyListParser.parse(infoPlist);
            rootDict.put("CFBundleIdentifier", newBundleId);
            PropertyListParser.saveAsXML(rootDict, infoPlist);
        } catch (Exception e) {
            throw new RuntimeException("Could not process " + infoPlist, e);
        }
    }

    public void resign() {
        _log.debug("Started signing " + ipaFile);
        // Re-signs and zips without injecting anything; processApp also deletes the temp folders,
        // so the instance cannot be used again.
        processApp(false);
    }

    public void instrument() {
        _log.debug("Started instrumenting " + ipaFile);
        // Same pipeline as resign() with injection enabled.
        processApp(true);
    }

    @SneakyThrows
    private void processApp(boolean renameBundleId) {
        try {
            // Pipeline: optional injection, then entitlements, then signing, then CodeResources
            // name fixes, then zipping. The finally block deletes both temp folders whether or not
            // a step throws.
            progressListener.setProgressStat(3, "Preparing instrumentation");

            File appFile = findExecutable();
            _log.debug("app file: " + appFile);
            // An executable whose name contains "UITests-Runner" is never injected, only
            // re-signed, whatever flag was passed.
            if (appFile.getName().contains("UITests-Runner")) {
                renameBundleId = false;
            }

            if (renameBundleId) {
                // Injection first makes sure Info.plist declares a URL scheme equal to the bundle
                // id.
                addUrlScheme();

                String resourcesFolder = "/";
                if (!includeBasicFrameworksOnly) {
                    copyNativeOrResource(appFolder, testLibName, resourcesFolder);
                } else {
                    _log.info("iOS instrumentation - will use basic testLib - TestLib_Vanilla instead of TestLib.");
                    copyNativeOrResource(appFolder, vanillaTestLibName, resourcesFolder);
                    // After the rename the vanilla library sits under testLibName, which
                    // checkInstrumentation and the non-macOS signing call look for.
                    File vanilla = Paths.get(appFolder.getAbsolutePath(), testLibName).toFile();
                    File renamedVanilla = Paths.get(appFolder.getAbsolutePath(), vanillaTestLibName).toFile();
                    renamedVanilla.renameTo(vanilla);
                }

                try {
                    // A single retry after three seconds; a second IOException propagates.
                    patchWithPython(appFile);
                } catch (IOException e) {
                    _log.debug("Could not patch application, will retry in 3 sec. (" + e.getMessage() + ")");
                    ThreadUtils.sleep(3000);
                    patchWithPython(appFile);
                }
            }

            progressListener.setProgressStat(4, "Signing");
            // Must run before signing, because the signing calls read entitlementsFile and
            // usesOverrideEntitlements.
            prepareEntitlements();
            if (provisionProfile != null && bundleId != null) {
                _log.debug("For the application: " + bundleId + " using the profile: " + provisionProfile);
            }
            // sign code
            if (OperatingSystemUtil.isOsx()) {
                signLibrary(appFile);
            } else {
                signApp(new File(appFolder, testLibName), appFile);
            }

            progressListener.setProgressStat(6, "Creating IPA");
            // Runs after signing, so the renamed-file fix-ups are applied to the signature folder
            // as signing left it.
            updateCodeResources();
            createIpa();
        } finally {
            cleanUp();
        }
    }

    private File findExecutable() {
        // Candidates in order: CFBundleExecutable, the folder-derived name, then CFBundleName. A
        // missing plist key becomes the file name "null" and so falls through.
        File appFile = new File(appFolder, executableName);
        if (!appFile.exists()) {
            appFile = new File(appFolder, appName);
        }
        if (!appFile.exists()) {
            appFile = new File(appFolder, bundleName);
        }
        if (!appFile.exists()) {
            throw new RuntimeException("Could not determine application executable name");
        }
        return appFile;
    }

    @SneakyThrows
    private void copyNativeOrResource(File appFolder, String filename, String resourcesFolder) {
        // A file under ./bin/native in the process working directory wins over the classpath copy.
        // With resourcesFolder "/", TestLib.dylib is looked for as ./bin/native/TestLib.dylib,
        // then as the resource /TestLib.dylib.
        File outTestLib = new File(appFolder, filename);

        File nativeTestLib = new File("./bin/native" + resourcesFolder + filename);
        if (nativeTestLib.exists()) {
            FileUtils.copyFile(nativeTestLib, outTestLib);
        } else {
            FileUtils.copyInputStreamToFile(getClass().getResourceAsStream(resourcesFolder + filename), outTestLib);
        }
    }

    private void updateCodeResources() {
        // The renamed-file map comes from IpaUtils; with no renames the signature is left
        // untouched.
        Map<File, String> renamed = IpaUtils.getRenamedFiles();
        if (renamed == null || renamed.isEmpty()) {
            return;
        }
        File sigFolder = new File(appFolder, "_CodeSignature");
        File codeResources = new File(sigFolder, codeResourcesName);

        String codeResourcesContent = null;
        try {
            codeResourcesContent = FileUtils.readFileToString(codeResources);
        } catch (IOException e) {
            _log.warn("could not read " + codeResources);
            return;
        }

        // Plain text replacement of each renamed file's old name with its new one, so every
        // occurrence changes, including matches inside longer paths.
        for (Map.Entry<File, String> entry : renamed.entrySet()) {
            codeResourcesContent = codeResourcesContent.replace(entry.getKey().getName(), entry.getValue());
        }

        // Read and write failures only log a warning, leaving the file as it was.
        try {
            FileUtils.writeStringToFile(codeResources, codeResourcesContent);
        } catch (IOException e) {
            _log.warn("could not write " + codeResources);
            return;
        }
    }

    private void updateBundleIdFromProfile() {
        // Makes the bundle id fit the profile's app id. For "TEAM.com.example.*", the prefix
        // becomes "com.example."; "com.example.app" is kept and "org.foo" becomes
        // "com.example.org.foo". A bare "*" gives an empty prefix, which every id matches, so
        // nothing changes. An exact id replaces any different bundle id.
        if (provisionProfile != null) {
            try {
                // strip off the app id prefix
                String profileAppId = provisionProfile.getBundleId();
                // Everything after the first dot is kept; an app id with no dot is used whole,
                // because indexOf gives -1 and 0 is the start.
                String profileAppIDPostfix = profileAppId.substring(profileAppId.indexOf(".") + 1);

                String replaceBundleIdTo = null;
                _log.info("App bundle id: " + bundleId + ", prov. prof. app id: " + provisionProfile.getBundleId());
                if (profileAppIDPostfix.endsWith(".*") || profileAppIDPostfix.equals("*")) {
                    // Drops only the final "*", so the trailing dot remains part of the prefix.
                    String strippedDown = profileAppIDPostfix.substring(0, profileAppIDPostfix.length() - 1);

                    if (!bundleId.startsWith(strippedDown)) {
                        replaceBundleIdTo = strippedDown + bundleId;
                    }

                } else if (!profileAppIDPostfix.equals(bundleId)) {
                    replaceBundleIdTo = profileAppIDPostfix;
                }

                if (replaceBundleIdTo != null) {
                    _log.info("Will change the bundle id to: " + replaceBundleIdTo);
                    changeBundleId(replaceBundleIdTo);
                    // Both Info.plist and the field change together, so later signing and naming
                    // use the new id.
                    bundleId = replaceBundleIdTo;
                }
            } catch (Exception e) {
                // Any failure leaves the bundle id as it was and signing continues.
                _log.warn("Could not change bundle ID", e);
            }
        }
    }

    @SneakyThrows
    private void addUrlScheme() {
        // Looks through every CFBundleURLTypes entry for a scheme equal to the bundle id;
        // Info.plist is rewritten only when no such scheme exists.
        NSDictionary rootDict = readInfoPlist(appFolder);

        NSObject bundleTypes = rootDict.objectForKey("CFBundleURLTypes");
        NSArray bundleTypesAr = bundleTypes == null ? new NSArray() : (NSArray) bundleTypes;
        NSObject[] bundleTypesArray = bundleTypesAr.getArray();
        boolean found = false;
        for (NSObject bt : bundleTypesArray) {
            NSDictionary b = (NSDictionary) bt;
            NSObject schemes = b.objectForKey("CFBundleURLSchemes");
            if (schemes != null) {
                for (NSObject nsebject : ((NSArray) schemes).getArray()) {
                    if (bundleId.equals(nsebject.toString())) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                break;
            }
        }

        if (!found) {
            // The new entry's name adds the current time in milliseconds to the bundle id, which
            // makes it differ from any existing name.
            NSDictionary url = new NSDictionary();
            url.put("CFBundleTypeRole", "Editor");
            url.put("CFBundleURLName", bundleId + System.currentTimeMillis());
            url.put("CFBundleURLSchemes",
                new NSArray(new NSObject[] {new NSString(bundleId)}));

            // Builds an array one longer than the old one, copies the old entries into the same
            // positions and appends the new entry last; two existing entries give three, with the
            // new one at index 2.
            NSArray urls = new NSArray(bundleTypesAr.count() + 1);
            rootDict.put("CFBundleURLTypes", bundleTypesAr);

            for (int i = 0; i < bundleTypesArray.length; ++i) {
                urls.setValue(i, bundleTypesArray[i]);
            }
            urls.setValue(bundleTypesAr.count(), url);
            rootDict.put("CFBundleURLTypes", urls);
            PropertyListParser.saveAsXML(rootDict, new File(appFolder, "Info.plist"));
        }
    }

    private void createIpa() {
        // Without an override the output is <folder>/<bundleId>.1.ipa, so folder /out and id
        // com.a.b give /out/com.a.b.1.ipa.
        String udid = null;
        if (provisionProfile != null) {
            udid = provisionProfile.getUdid();
        }
        _log.debug("Started creating IPA from " + workDir + " to " + outputFile + " Provision UDID: " + udid);
        progressListener.setProgressStat(7, "Storing application");
        // put result zip to 'output' folder

        if (outputOverride != null) {
            // An override path is used as given, with no containment check.
            outputFile = outputOverride;
        } else {
            File outputFolder = outputFile;
            outputFile = new File(outputFolder, bundleId + ".1.ipa");
            // After normalizing, the file must lie strictly inside the output folder, so a bundle
            // id such as "../x" that leads outside it throws instead of writing there.
            Path basePath = outputFolder.toPath().toAbsolutePath().normalize();
            Path targetPath = outputFile.toPath().toAbsolutePath().normalize();
            if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
                throw new IllegalStateException("Invalid bundle id for output file name: " + bundleId);
            }
        }
        // Missing parent folders of the target are created before zipping.
        if (!outputFile.getAbsoluteFile().getParentFile().exists()) {
            outputFile.getAbsoluteFile().getParentFile().mkdirs();
        }

        deleteDsStore();
        IpaUtils.zip(workDir, outputFile);
        _log.debug("Finished creating IPA from " + workDir + " to " + outputFile + " Provision UDID: " + udid);
    }

    private void deleteDsStore() {
        // Only the .DS_Store directly inside Payload is removed before zipping.
        File dsStore = new File(workDir + File.separator + "Payload", ".DS_Store");
        if (dsStore.exists()) {
            dsStore.delete();
        }
    }

    private void runPatchTool(File appFile) {
        File absoluteFile = null;
        // Chooses the platform build of the patch tool from tempDir. On macOS it is first made
        // executable, then run on the executable path, and a non-zero exit throws.
        if (OperatingSystemUtil.isOsx()) {
            absoluteFile = new File(tempDir, "for_mac");
        } else {
            absoluteFile = new File(tempDir, "for_win.exe");
        }
        CommandResult res = null;
        _log.debug("patching app... ");
        // patch the file
        if (OperatingSystemUtil.isOsx()) {
            res = runProcess(workDir, 10000, "/bin/chmod", "+x", absoluteFile.getAbsolutePath());
            waitForProcess(res);
            checkProcess(res, "Unable to instrument the application.");
        }
        res = runProcess(workDir, 10000, absoluteFile.getAbsolutePath(), appFile.getAbsolutePath());
        waitForProcess(res);
        checkProcess(res, "Unable to instrument the application.");
    }

    private void patchWithPython(File executable) throws IOException {
        _log.debug("patching app... ");

        // run the python script on a temporary copy of the executable, then overwrite the original
        final File executableCopy = TempFileManager.getInstance().createTempFile();
        FileUtils.copyFile(executable, executableCopy);
        final String executablePath = executableCopy.getAbsolutePath();

        synchronized (lock) {
            // Python output goes to the debug log; a Python exception becomes a RuntimeException
            // carrying the Python exception value.
            try (PythonInterpreter interpreter = new PythonInterpreter();
                PrintStream printStream = new PrintStream(new LoggerOutputStream(_log, Level.DEBUG))) {
                interpreter.setOut(printStream);
                interpreter.exec("import add_lc_load_dylib_command");
                interpreter.set("path", executablePath);
                interpreter.exec("add_lc_load_dylib_command.change_file(path)");
            } catch (PyException e) {
                _log.warn("Python exception", e);
                String exceptionMessage = String.valueOf(e.value);
                throw new RuntimeException(exceptionMessage);
            }
        }

        // Copy-back is tried up to 10 times with 2-second pauses, up to 18 seconds in all; the
        // last failure is rethrown and the first success ends the loop.
        int retries = 10;
        for (int i = 0; i < retries; i++) {
            try {
                FileUtils.copyFile(executableCopy, executable);
            } catch (Exception e) {
                if (i == retries - 1) {
                    throw e;
                }
                _log.error("File to copy file: " + executableCopy + ", will sleep and try again", e);
                ThreadUtils.sleep(2000);
                continue;
            }
            break;
        }
        executableCopy.delete();
    }

    private void waitForProcess(CommandResult res) {
        // Interruption is swallowed, so the caller continues without knowing whether the process
        // ended.
        if (res.process != null) {
            try {
                res.process.waitFor();
            } catch (InterruptedException e1) {
            }
        }
    }

    public void cleanUp() {
        // Deleting quietly means a second call, or folders already gone, causes no error.
        FileUtils.deleteQuietly(workDir);
        FileUtils.deleteQuietly(tempDir);
    }

    @SneakyThrows
    private void signApp(File testLib, File appFile) {
        // Non-macOS signing: extract keys, adjust the bundle id, embed the profile, drop old
        // signature data, sign every dylib, then nested bundles, then the main executable.
        String p12Password = prepareSigningKeys();
        updateBundleIdFromProfile();

        // Copy the provision profile info file
        if (profileFile != null) {
            FileUtils.copyFile(profileFile, new File(appFolder, "embedded.mobileprovision"));
        }

        // Any old ResourceRules.plist and _CodeSignature folder are deleted before signing.
        File resourceRules = new File(appFolder, "ResourceRules.plist");
        if (resourceRules.exists()) {
            FileUtils.forceDelete(resourceRules);
        }
        File self = new File(appFolder, "_CodeSignature");
        if (self.exists()) {
            FileUtils.forceDelete(self);
        }

        // The application folder has to be sanitized
        // Checking for non-ascii character in application folder name
        File appFolder = appFile.getParentFile();
        String exeFileName = appFile.getName();
        String appFolderName = appFolder.getName();
        // Non-ASCII folder or executable names are swapped for ASCII names with a millisecond
        // suffix while the tools run, and restored afterwards. The local appFolder from here on is
        // the renamed one, not the field.
        if (!isAscii(appFolderName)) {
            File newFolder = new File(appFolder.getParentFile(), "app_folder_" + System.currentTimeMillis());
            if (!appFolder.renameTo(newFolder)) {
                throw new IllegalStateException("could not rename " + appFolder + " to " + newFolder);
            }
            appFolder = newFolder;
            appFile = new File(appFolder, exeFileName);
        }
        if (!isAscii(exeFileName)) {
            File newAppFile = new File(appFolder, "exec_file_" + System.currentTimeMillis());
            if (!appFile.renameTo(newAppFile)) {
                throw new IllegalStateException("could not rename " + appFile + " to " + newAppFile);
            }
            appFile = newAppFile;
        }

        // Dylibs are signed with the library mode of signFile, which derives an identifier per
        // file.
        for (File dylib : findDylibs(appFolder)) {
            signFile(dylib, p12Password, true);
        }

        signNestedBundles(p12Password, appFolder);
        // The main executable is signed last, in the mode that uses the bundle id and the override
        // entitlements path.
        signFile(appFile, p12Password, false);

        // Revert any changes that were made while signing process
        if (!appFile.getParentFile().getName().equals(appFolderName)) {
            File originalFolder = new File(appFile.getParentFile().getParentFile(), appFolderName);
            if (!appFile.getParentFile().renameTo(originalFolder)) {
                throw new IllegalStateException("could not rename " + appFile.getParentFile() + " to " + originalFolder);
            }
            appFile = new File(originalFolder, appFile.getName());
        }
        if (!appFile.getName().equals(exeFileName)) {
            File originalAppFile = new File(appFile.getParentFile(), exeFileName);
            if (!appFile.renameTo(originalAppFile)) {
                throw new IllegalStateException("could not rename " + appFile + " to " + originalAppFile);
            }
        }
    }

    private static LinkedList<File> findDylibs(File folder) {
        // Collects .dylib files directly in the folder, then recurses into every subfolder except
        // one named exactly "Watch"; the folder's own files come before those of its subfolders.
        final LinkedList<File> children = new LinkedList<>();
        children.addAll(FileUtils.listFiles(folder, new String[] {"dylib"}, false));

        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !file.getName().equals("Watch")) {
                    LinkedList<File> subfolderList = findDylibs(file);
                    if (subfolderList != null && !subfolderList.isEmpty()) {
                        children.addAll(subfolderList);
                    }
                }
            }
        }
        return children;
    }

    private void signNestedBundles(String p12Password, File appFolder) {
        // Frameworks are signed before plugins; both are handled before the main executable or app
        // folder by their callers.
        signFrameworks(p12Password, appFolder);
        signPlugins(p12Password, appFolder);
    }

    @SneakyThrows
    private void signFrameworks(String p12Password, File appFolder) {
        // Only direct children of Frameworks that end in .framework and already have a
        // _CodeSignature folder are signed.
        File frameworksFolder = new File(appFolder, "Frameworks");
        if (!frameworksFolder.exists() || !frameworksFolder.isDirectory()) {
            return;
        }
        for (File file : Optional.ofNullable(frameworksFolder.listFiles()).orElse(new File[] {})) {
            if (file.getName().endsWith(".framework") && file.isDirectory()) {
                // only frameworks that contain a "_CodeSignature" folder are signed
                File codeSigningFolder = new File(file, "_CodeSignature");
                if (!codeSigningFolder.exists() || !codeSigningFolder.isDirectory()) {
                    continue;
                }
                // The binary name is the folder name up to ".framework", for example
                // Foo.framework/Foo.
                final String trimmedFrameworkName = file.getName().substring(0, file.getName().indexOf(".framework"));
                final File frameworkBinaryFile = new File(file, trimmedFrameworkName);
                _log.info("Found framework to sign: " + trimmedFrameworkName);
                // Windows signs the inner binary with ldid. Other systems codesign the whole
                // framework folder, keeping its identifier and adding entitlements only when they
                // were prepared.
                if (OperatingSystemUtil.isWindows()) {
    				signFile(frameworkBinaryFile, p12Password, true);
    			} else {
                    CommandResult res;
                    if (entitlementsFile == null) {
                        res = runProcess(workDir, 10 * 1000, "codesign", "-f", "-s", signingIdentity, "--preserve-metadata=identifier", "--timestamp=none", file.getAbsolutePath());
                    } else {
                        res = runProcess(workDir, 10 * 1000, "codesign", "-f", "-s", signingIdentity, "--preserve-metadata=identifier", "--entitlements", entitlementsFile.getCanonicalPath(), "--timestamp=none", file.getAbsolutePath());
                    }
                    checkProcess(res, "Cannot sign the framework ", file, " with the given identity: ", res.result);
                }
            }
        }
    }

    @SneakyThrows
    private void signPlugins(String p12Password, File appFolder) {
        File pluginFolder = new File(appFolder, "Plugins");
        File pluginsFolder = new File(appFolder, "PlugIns");

        // Uses "Plugins" when it exists as a folder, otherwise "PlugIns"; if neither exists there
        // is nothing to sign.
        final File targetFolder = pluginFolder.exists() && pluginFolder.isDirectory() ? pluginFolder : pluginsFolder;
        if (!targetFolder.exists() || !targetFolder.isDirectory()) {
            return;
        }
        for (File f : Optional.ofNullable(targetFolder.listFiles()).orElse(new File[] {})) {
            // Only .xctest and .appex entries are considered, and of those only folders that
            // already hold a _CodeSignature.
            if (!f.getName().endsWith(".xctest") && !f.getName().endsWith(".appex")) {
                continue;
            }
            if (f.isDirectory()) {
                // only plugins that contain a "_CodeSignature" folder are signed
                File codeSigningFolder = new File(f, "_CodeSignature");
                if (codeSigningFolder.exists() && codeSigningFolder.isDirectory()) {
                    // The binary name is the folder name before its last dot, for example
                    // Share.appex/Share.
                    final String trimmedXctestName = f.getName().substring(0, f.getName().lastIndexOf("."));
                    final File xctestBinaryFile = new File(f, trimmedXctestName);
                    _log.info("Found plugin to sign: " + f.getName());
                    if (OperatingSystemUtil.isWindows()) {
                        // Signing a binary inside an .appex folder makes signFile add plugin
                        // entitlements.
                        signFile(xctestBinaryFile, p12Password, true);
                    } else {
                        CommandResult res;
                        if (entitlementsFile == null) {
                            res = runProcess(workDir, 10 * 1000, "codesign", "-f", "-s", signingIdentity, f.getAbsolutePath());
                        } else {
                            res = runProcess(workDir, 10 * 1000, "codesign", "-f", "-s", signingIdentity, "--entitlements", entitlementsFile.getCanonicalPath(), f.getAbsolutePath());
                        }
                        checkProcess(res, "Cannot sign the plugin " + f + " with the given identity: " + res.result);
                    }
                }
                if (f.getName().endsWith(".appex")) {
                    findAppFolder(f);
                }
            }
        }

    }

    private String[] getBinaryArchitectures(File originalFile) {
        // Runs the bundled lipo with -info and turns its output into architecture names.
        File lipo = new File(tempDir, "lipo.exe");
        CommandResult res = runProcess(tempDir, 10000, lipo.getAbsolutePath(), "-info", originalFile.getAbsolutePath());
        checkProcess(res, "Unable to process the application binaries.");
        return parseArchitectures(res);
    }

    /*
     * extracts the architectures from the given fat binary file creates signed binaries for each architecture and creates new fat binary
     */
    @SneakyThrows
    private void signFatBinary(File originalFile, String p12Password, String[] archs, boolean disableHashes) {
        // Each architecture is thinned into tempDir/<arch>, so archs {"armv7","arm64"} give
        // tempDir/armv7 and tempDir/arm64; empty names are skipped.
        LinkedList<File> theList = new LinkedList<File>();
        for (String arch : archs) {
            if (arch.isEmpty()) {
                continue;
            }
            _log.debug("processing arch: " + arch);
            File archFile = new File(tempDir, arch);
            theList.add(archFile);
            File lipo = new File(tempDir, "lipo.exe");

            // thin the file for the current architecture
            checkProcess(runProcess(tempDir, 10000, lipo.getAbsolutePath(), originalFile.getAbsolutePath(), "-thin", arch, "-output", archFile.getAbsolutePath()), "Unable to process application binary.");
        }

        // sign all of the files
        for (File file : theList) {
            FileUtils.forceDelete(originalFile);
            FileUtils.copyFile(file, originalFile);
            signFile(originalFile, p12Password, disableHashes);
            FileUtils.copyFile(originalFile, file);
        }
        // The original is removed, then lipo -create rebuilds it from the signed slices in
        // thinning order.
        FileUtils.forceDelete(originalFile);

        // use lipo to create a fat file with different architectures
        LinkedList<String> params = new LinkedList<>();
        params.add(new File(tempDir, "lipo.exe").getAbsolutePath());
        for (File file : theList) {
            params.add(file.getAbsolutePath());
        }
        params.add("-create");
        params.add("-output");
        params.add(originalFile.getAbsolutePath());

        checkProcess(runProcess(tempDir, 10000, params.toArray(new String[params.size()])), "Unable to process the application binaries.");
    }

    /**
     * Fixed signing identifiers for the Swift runtime dylibs; resolveIdentifier uses these instead
     * of deriving one from the file name.
     */
    private static Map<String, String> swiftRuntimeIds = new HashMap<String, String>();

    static {
        swiftRuntimeIds.put("libswiftCore.dylib",           "com.apple.dt.runtime.swiftCore");
        swiftRuntimeIds.put("libswiftCoreGraphics.dylib",   "com.apple.dt.runtime.swiftCoreGraphics");
        swiftRuntimeIds.put("libswiftCoreImage.dylib",      "com.apple.dt.runtime.swiftCoreImage");
        swiftRuntimeIds.put("libswiftDarwin.dylib",         "com.apple.dt.runtime.swiftDarwin");
        swiftRuntimeIds.put("libswiftDispatch.dylib",       "com.apple.dt.runtime.swiftDispatch");
        swiftRuntimeIds.put("libswiftFoundation.dylib",     "com.apple.dt.runtime.swiftFoundation");
        swiftRuntimeIds.put("libswiftObjectiveC.dylib",     "com.apple.dt.runtime.swiftObjectiveC");
        swiftRuntimeIds.put("libswiftUIKit.dylib",          "com.apple.dt.runtime.swiftUIKit");
    }

    @SneakyThrows
    private void signFile(File toSign, String p12Password, boolean disableHashes) {
        // The -E argument gets the override file path only when overrides are in use; otherwise it
        // gets an empty path, even when profile entitlements were prepared.
        String entFile = "";
        if (usesOverrideEntitlements) {
            entFile = entitlementsFile.getCanonicalPath();
        }

        CommandResult res;
        // ldid runs from tempDir, so the relative keys folder and the certificate file names
        // resolve against what the tool zip and prepareSigningKeys put there.
        File ldid = new File(tempDir, "ldid.exe");
        if (!disableHashes) {
            // Main-executable mode: the bundle id is the identifier.
            String[] command = {ldid.getAbsolutePath(), "-kkeys", "-Scert.cer:AppleIncRootCertificate.cer:AppleWWDRCA.cer:priv.pem:" + p12Password, "-E" + entFile, "-C", "-I", "-i" + bundleId, toSign.getAbsolutePath()};
            res = runProcess(tempDir, 10 * 1000, command);
        } else {
            // Library mode: the argument at index 3 is a placeholder identifier that is replaced
            // next.
            List<String> cmd = Lists.newArrayList(ldid.getAbsolutePath(), "-kkeys", "-Scert.cer:AppleIncRootCertificate.cer:AppleWWDRCA.cer:priv.pem:" + p12Password, "-iTestLib", toSign.getAbsolutePath());
            String identifier = resolveIdentifier(toSign);

            // With the list [ldid, -kkeys, -S…, -i…, path], inserting the team id at index 4
            // pushes the path to index 5.
            cmd.set(3, "-i" + identifier);
            // The team id is added only with a profile and only for files that are not directly in
            // the app folder field.
            if (provisionProfile != null && !toSign.getParentFile().equals(appFolder)) {
                cmd.add(4, "-t" + provisionProfile.getTeamId());
            }

            if (toSign.getParent().endsWith(".appex")) {
                String xcentFilePath = resolvePluginEntitlements();
                // The entitlements text is read only for the trace log; the file path itself is
                // what ldid receives.
                String entitlements = Files.readAllLines(Paths.get(xcentFilePath)).stream().reduce("", (String result, String element) -> result + System.lineSeparator() + element);
                _log.trace("Entitlements for plugin:" + entitlements);
                cmd.add("-E" + xcentFilePath);
            }
            res = runProcess(tempDir, 10 * 1000, cmd.toArray(new String[cmd.size()]));
        }

        // A non-zero ldid exit throws with the file path in the message.
        checkProcess(res, "Cannot sign a file ", toSign);
    }

    private String resolveIdentifier(File file) {
        String name = file.getName();
        // "TestLib", the test library name without its extension.
        String identity = testLibName.substring(0, testLibName.lastIndexOf('.'));
        if (name.equals(testLibName)) {
            return identity;
        }
        // Order of choice: the test library, the Swift runtime table, other .dylib names without
        // the extension ("libfoo.dylib" gives "libfoo"), and extensionless binaries inside
        // .framework, .appex or .xctest folders, which take that bundle's CFBundleIdentifier.
        // Anything else keeps its file name.
        String id = swiftRuntimeIds.get(name);
        if (id != null) {
            identity = id;
        } else {
            int dotPos = name.lastIndexOf('.');
            // dotPos > 0 excludes a file named just ".dylib", which falls through to using its
            // name.
            if (name.endsWith(".dylib") && dotPos > 0) {
                identity = name.substring(0, dotPos);
            } else if (dotPos == -1 &&
                (file.getParentFile().getName().endsWith(".framework") ||
                    file.getParentFile().getName().endsWith(".appex") ||
                    file.getParentFile().getName().endsWith(".xctest"))) {
                File infoPlist = new File(file.getParentFile(), "Info.plist");
                if (infoPlist.exists()) {
                    NSDictionary rootDict = null;
                    try {
                        rootDict = (NSDictionary) PropertyListParser.parse(infoPlist);
                    } catch (Exception e) {
                        throw new RuntimeException("Could not parse " + infoPlist, e);
                    }
                    identity = String.valueOf(rootDict.objectForKey("CFBundleIdentifier"));
                } else {
                    _log.warn("Leaving identity of " + file + " to be " + name);
                    identity = name;
                }
            } else {
                _log.warn("Leaving identity of " + file + " to be " + name);
                identity = name;
            }
        }
        return identity;
    }

    private String[] parseArchitectures(CommandResult res) {
        // Keeps only the text after the last colon of the lipo output; for output ending "are:
        // armv7 arm64" this gives {"armv7","arm64"}. Whitespace and parenthesized groups act as
        // separators.
        int colonIndex = res.result.lastIndexOf(":");
        String[] tokens = res.result.substring(colonIndex + 1).trim().split("(\\s|\\s?\\(.*\\))\\s?");
        LinkedList<String> result = new LinkedList<String>();
        int size = 0;
        for (String arc : tokens) {
            if (arc != null && !arc.isEmpty()) {
                ++size;
                _log.debug("found arch: " + arc);
                result.add(arc);
            }
        }
        // The array is sized by the count of non-empty tokens.
        return result.toArray(new String[size]);
    }

    private void prepareEntitlements() {
        // Called first so that usesOverrideEntitlements is set before it is tested. A configured
        // override path that does not exist throws here.
        File overrideEntitlements = findOverrideEntitlements();
        if (usesOverrideEntitlements || provisionProfile != null) {
            try {
                String entitlementsData = null;
                // An override file is used verbatim; otherwise the profile's entitlements are
                // used, possibly with keychain fixes. With neither an override nor a profile,
                // nothing is written.
                if (usesOverrideEntitlements) {
                    entitlementsData = FileUtils.readFileToString(overrideEntitlements);
                } else {
                    entitlementsData = fixKeychainEntitlements(provisionProfile.getEntitlementsXml());
                }
                File output = new File(tempDir, "ents.xml");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(output);
                    IOUtils.write(entitlementsData, fos);
                } finally {
                    IOUtils.closeQuietly(fos);
                }
                // Set only after a successful write; any failure is logged and leaves
                // entitlementsFile as it was.
                entitlementsFile = output;
            } catch (Exception e) {
                _log.warn("Could not retrieve entitlements.", e);
            }
        }
    }

    private String fixKeychainEntitlements(String profileEntitlements) {
        try {
            // Reads the app's current entitlements for comparison; the keychain merge only happens
            // when the property is exactly "true".
            String originEntitlements = getAppEntitlements();
            if ("true".equals(AppConfiguration.getInstance().getProperty(fixKeychainProperty))) {
                _log.debug("iOS instrumentation - found property to fix keychain entitlements.");
                profileEntitlements = EntitlementsUtils.fixEntitlements(originEntitlements, profileEntitlements, provisionProfile.getTeamId());
            }

            PlistUtils.comparePlistContents("Origin", "Result", originEntitlements, profileEntitlements);
        } catch (Exception ign) {
            // Any failure, such as entitlements that cannot be read, is swallowed, and whatever
            // value profileEntitlements held at that moment is returned.
            _log.debug(ign);
        }

        return profileEntitlements;
    }

    @SneakyThrows
    private String resolvePluginEntitlements() {
        // Choice order: the plugin override file, copied into tempDir; then the app's prepared
        // entitlements file; then an empty path.
        File pluginOverrideEntitlements = findOverrideEntitlementsFile(getBundleId() + "_plugins");
        final String targetPath;
        final String message;
        if (null != pluginOverrideEntitlements) {
            message = " plugin override entitlements file";
            targetPath = Paths.get(tempDir.getCanonicalPath(), "entitlements_plugin.xml").toString();
            // An existing entitlements_plugin.xml is replaced, so every appex signed in the same
            // run gets the same copy.
            Files.copy(pluginOverrideEntitlements.getAbsoluteFile().toPath(), Paths.get(targetPath), StandardCopyOption.REPLACE_EXISTING);
        } else {
            if (null != entitlementsFile) {
                targetPath = entitlementsFile.getCanonicalPath();
                message = usesOverrideEntitlements
                    ? "the application override entitlements file"
                    : "the entitlements from the profile used for signing";
            } else {
                // An empty path reaches ldid as a bare -E argument.
                targetPath = ""; // the entitlements from the profile embedded in the plugin will be used
                message = "the entitlements from the profile embedded in the plugin";
            }
        }
        _log.debug("Signing plugin of " + getBundleId() + " with " + message);
        return targetPath;
    }

    private File findOverrideEntitlements() {
        // Has the side effect of enabling override mode when a path is configured for this bundle
        // id.
        File overrideEntitlements = findOverrideEntitlementsFile(getBundleId());
        if (null != overrideEntitlements) {
            usesOverrideEntitlements = true;
        }
        return overrideEntitlements;
    }

    private File findOverrideEntitlementsFile(String key) {
        // An unset or empty property means no override. A set value that is not an existing
        // regular file throws a user-input InternalException rather than falling back.
        String path = AppConfiguration.getInstance().getProperty(overrideEntitlementsPathPrefix + key);
        if ((path != null) && !path.isEmpty()) {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                _log.debug("iOS instrumentation - found property OVERRIDE_ENTITLEMENTS_FILE_PATH" +
                    key + "from:" + file.getAbsolutePath());
                return file;
            } else {
                String errorMessage = "Failed to load ENTITLEMENTS file from path: " + path;
                _log.error(errorMessage);
                throw new InternalException(null, errorMessage, InternalException.USER_INPUT_ERROR);
            }
        }
        return null;
    }

    /*
     * Reads entitlements from the given executable file
     */
    private String readEntitlements(File exec) {
        CommandResult res = null;
        // macOS asks codesign to print the entitlements; other systems use the bundled ldid. A
        // non-zero exit throws, and the raw output is returned.
        if (exec != null && exec.exists()) {
            String execPath = exec.getAbsolutePath();
            if (OperatingSystemUtil.isOsx()) {
                res = runProcess(workDir, 10 * 1000, "codesign", "-d", "--entitlements", "-", execPath);
            } else {
                String ldidPath = new File(tempDir, "ldid.exe").getAbsolutePath();
                String[] command = {ldidPath, "-e", "-f0", execPath};
                res = runProcess(tempDir, 10 * 1000, command);
            }
            checkProcess(res, "Cannot get the entitlements ", res.result);
            return res.result;

        } else {
            throw new RuntimeException("executable file is not exist");
        }
    }

    public String getAppEntitlements() {
        // The tool output may carry other text before the XML, since stderr is merged in, so
        // everything before "<?xml" is dropped; no "<?xml" at all throws InternalException.
        final String entitlements = readEntitlements(findExecutable());
        _log.debug("The app entitlements: " + entitlements);

        int xmlIndex = entitlements.indexOf("<?xml");
        if (xmlIndex < 0) {
            throw new InternalException(null, "Failed to extract entitlements xml", InternalException.UNKNOWN);
        }

        return entitlements.substring(xmlIndex, entitlements.length());
    }

    @SneakyThrows
    private void signLibrary(File appFile) {
        // macOS signing order: executable, then every dylib below the executable's folder, then
        // frameworks and plugins, and the .app folder last, so the outer seal covers contents that
        // are already signed.
        resolveSigningIdentity();
        updateBundleIdFromProfile();

        _log.debug("signing the app with identity " + signingIdentity);

        if (profileFile != null) {
            // A set but missing profile file stops signing with an operation-failure
            // InternalException.
            if (!profileFile.exists()) {
                throw new InternalException(null, "Failed to read the provisionProfile file, please check the file: " + profileFile.getPath(), InternalException.OPERATION_FAILURE);
            }

            // Copy the provison profile info file
            FileUtils.copyFile(profileFile, new File(appFolder, "embedded.mobileprovision"));
        }


        CommandResult res;
        // sign the executable with codesign
        if (entitlementsFile == null) {
            res = runProcess(workDir, 10 * 1000, "codesign", "-f", "-s", signingIdentity, appFile.getAbsolutePath());
        } else {
            res = runProcess(workDir, 10 * 1000, "codesign", "-f", "-s", signingIdentity, "--entitlements", entitlementsFile.getCanonicalPath(), appFile.getAbsolutePath());
        }
        checkProcess(res, "Cannot sign the library with the given identity: ", res.result);

        // retrieve all the libraries inside the application and sign them as well.
        File appLib = new File(appFile.getParent());
        if (appLib.exists() && appLib.isDirectory()) {
            // Searches recursively, so dylibs inside nested bundles are signed here too, without
            // entitlements.
            for (File f : FileUtils.listFiles(appLib, new String[] {"dylib"}, true)) {
                if (f.getName().endsWith("dylib")) {
                    CommandResult libRes = runProcess(workDir, 10 * 1000, "codesign", "-f", "-s", signingIdentity, f.getAbsolutePath());
                    checkProcess(libRes, "Cannot sign the library ", f, " with the given identity: ", libRes.result);
                }
            }
        }

        // No p12 password is needed on this path, since the Windows-only ldid branches are not
        // taken.
        signNestedBundles(null, appFolder);

        // sign the application
        if (entitlementsFile == null) {
            res = runProcess(workDir, 10 * 1000, "codesign", "-f", "-s", signingIdentity, appFolder.getAbsolutePath());
        } else {
            res = runProcess(workDir, 10 * 1000, "codesign", "-f", "-s", signingIdentity, "--entitlements", entitlementsFile.getCanonicalPath(), appFolder.getAbsolutePath());
        }
        checkProcess(res, "Cannot sign the library with the given identity: ", res.result);
    }

    private void checkProcess(CommandResult res, Object... errorMessageParts) {
        // A missing process only warns. Otherwise it waits for exit and throws on a non-zero code
        // or an interrupt, with the message parts joined without separators, for example "Cannot
        // sign a file " followed by the file path.
        if (res.process == null) {
            _log.warn("could not create process");
        } else {
            try {
                if (res.process.waitFor() != 0) {
                    _log.error("return value : " + res.process.exitValue());
                    _log.error("result value: " + res.result);
                    throw new RuntimeException(Joiner.on("").join(errorMessageParts));
                }
            } catch (InterruptedException e) {
                _log.error("waiting for process interrupted");
                _log.error("result value: " + res.result);
                throw new RuntimeException(Joiner.on("").join(errorMessageParts));
            }
        }
    }

    private void loadAppMetadata(File appFolder) {
        // Strips the last four characters, the ".app" suffix, so "My App.app" becomes "My App".
        appName = appFolder.getName();
        appName = appName.substring(0, appName.length() - 4);

        NSDictionary rootDict = readInfoPlist(appFolder);
        // Missing keys become the text "null", not a null reference.
        bundleId = String.valueOf(rootDict.objectForKey("CFBundleIdentifier"));
        bundleVersion = String.valueOf(rootDict.objectForKey("CFBundleVersion"));
        bundleName = String.valueOf(rootDict.objectForKey("CFBundleName"));
        executableName = String.valueOf(rootDict.objectForKey("CFBundleExecutable"));
    }

    private NSDictionary readInfoPlist(File appFolder) {
        NSDictionary rootDict;// read Info.plist
        File infoPlist = new File(appFolder, "Info.plist");
        // A missing Info.plist and an unparsable one both throw a RuntimeException.
        if (!infoPlist.exists()) {
            throw new RuntimeException("Failed to identify Info.plist");
        }
        try {
            rootDict = (NSDictionary) PropertyListParser.parse(infoPlist);
        } catch (Exception e) {
            throw new RuntimeException("Could not parse " + infoPlist.getName(), e);
        }
        return rootDict;
    }

    public File getEntitlementsFile() {
        return entitlementsFile;
    }

    public void setEntitlementsFile(File entitlementsFile) {
        this.entitlementsFile = entitlementsFile;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    @SneakyThrows
    public static CommandResult runProcess(File workDir, long timeoutMillis, String... command) {
        // Runs in workDir with stderr merged into stdout and reads all output as UTF-8 until the
        // stream closes. Each line is stored with a trailing "\n". The process may still be
        // running on return, so callers use checkProcess or waitForProcess for the exit code.
        CommandResult res = new CommandResult();

        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(workDir);
        pb.redirectErrorStream(true);
        res.process = pb.start();
        StringBuilder out = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(res.process.getInputStream(), "UTF-8"));
        String line = null;
        while ((line = reader.readLine()) != null) {
            out.append(line).append("\n");
        }
        reader.close();

        res.result = out.toString();
        return res;
    }

    private static boolean isAscii(String str) {
        // Any char above 127 makes the result false; an empty string counts as ASCII.
        final char[] chars = str.toCharArray();
        for (final char c : chars) {
            if ((int) c > 127) {
                return false;
            }
        }
        return true;
    }

    @SneakyThrows
    public static CommandResult runProcessWithEnv(File workDir, long timeoutMillis, Map<String, String> env, String... command) {
        // Same as runProcess, but the given variables are added on top of the inherited
        // environment and replace any of the same name.
        CommandResult res = new CommandResult();

        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(workDir);
        pb.environment().putAll(env);
        pb.redirectErrorStream(true);
        res.process = pb.start();
        StringBuilder out = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(res.process.getInputStream(), "UTF-8"));
        String line = null;
        while ((line = reader.readLine()) != null) {
            out.append(line).append("\n");
        }
        reader.close();

        res.result = out.toString();
        return res;
    }
}
