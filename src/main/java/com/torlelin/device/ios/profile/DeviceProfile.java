/*
 * Turns an iOS provisioning profile into a Java object: init finds the XML property list inside
 * the profile bytes and copies out its name, certificates, bundle id, team id, UUID, development
 * flag, expiry and provisioned devices. The index-based constructor also reads a PKCS12 key path,
 * password and profile path from configuration, decrypts the password and lowers the effective
 * expiry to the earliest key certificate expiry. getBundledApp re-signs an app with this profile
 * into a per-profile directory, serialising each output path through a static map of ProfileLock
 * entries shared by all instances. saveToProperties and deleteFiles write and clear the numbered
 * configuration entry, whose number comes from a 'profN' directory holding the key file.
 */
package com.torlelin.device.ios.profile;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.XMLPropertyListParser;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.AppPaths;
import com.torlelin.device.instrumentation.ios.DeveloperProfileLogic;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.AppInfo;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.NullProgressListener;
import com.torlelin.utils.OperatingSystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DeviceProfile {
    private static Logger _log = Logger.getLogger(DeviceProfile.class);

    private String name;
    /**
     * Package-visible so CertificateIterator can walk it; each entry keeps its base64 text in the
     * shared compressed store.
     */
    List<CertificateData> certificates;
    private String appId;
    private String bundleId;
    private boolean development;
    /**
     * Effective expiry: it starts as the profile's ExpirationDate and may be lowered by
     * loadCertificateDates. The validity checks, isExpired and daysUntilExpiry all read this
     * field.
     */
    private Date expirationDate;
    /**
     * Not-after date of the last X509 certificate enumerated from the key store; getExpiryKind
     * compares it against the effective expiry.
     */
    private Date certExpiry;
    /**
     * The profile's own ExpirationDate, kept unchanged so getExpiryKind can tell which source set
     * expirationDate.
     */
    private Date provisionExpiry;
    private String sourcePath;
    private Collection<String> provisionedDevices;
    private File keyFile = null;
    private File profileFile = null;
    private String password = null;
    /**
     * Threshold for rebuilding a signed app in getBundledApp. The default Long.MAX_VALUE makes
     * every output look stale, so the app is re-signed on each call until this value is set from a
     * '.time' property or from a file's modification time.
     */
    private long cacheTime = Long.MAX_VALUE;
    private String entitlementsXml = null;
    private String teamId;
    private String udid;

    /**
     * Shared across all instances and threads and keyed by the absolute path of a signed output
     * file, so two profiles writing the same path wait on one lock.
     */
    private static volatile ConcurrentMap<String, ProfileLock> fileLocks = new ConcurrentHashMap<String, ProfileLock>();
    private static final int MAX_LOCKS = 100;
    /**
     * Ten minutes: 1000 * 60 * 10 = 600000 ms.
     */
    private static final int LOCK_MAX_AGE_MILLIS = 1000 * 60 * 10;

    // Loads a pre-defined profile from the configuration properties
    @SneakyThrows
    public DeviceProfile(int profileIndex) {
        // Index -1 reads the unnumbered property; any other index n reads the property suffixed
        // with '.n', e.g. 2 gives 'ios.debug.instrumentation.prop.2'.
        String profParam = "ios.debug.instrumentation.prop." + profileIndex;
        if (profileIndex == -1) {
            profParam = "ios.debug.instrumentation.prop";
        }
        String profProp = AppConfiguration.getInstance2().getProperty(profParam);

        // The value is "keyPath;password;profilePath"; the profile is read from profilePath, so a
        // value without all three parts cannot be loaded.
        if (profProp == null || profProp.split(";").length < 3) {
            throw new IllegalStateException("Could not find proper value for ios.debug.instrumentation.prop.");
        }

        String[] split = profProp.split(";");
        String keyPath = split[0];
        keyFile = new File(keyPath);
        if (!keyFile.exists()) {
            throw new RuntimeException("Signing key (p12) was not found at path: " + keyPath);
        }
        password = split[1];
        if (split.length > 2) {
            profileFile = new File(split[2]);
        }

        // Values written by saveToProperties carry an 'ENCRYPT:' prefix and are decrypted here;
        // plain passwords pass through unchanged.
        password = encryptConvert(password);
        final InputStream stream = new FileInputStream(profileFile);
        init(stream);
        stream.close();
        // Must follow init, because it compares certificate dates with the expirationDate that
        // init sets.
        loadCertificateDates();
        String time = AppConfiguration.getInstance2().getProperty(profParam + ".time");
        if (time != null) {
            // A missing or unparsable '.time' value leaves cacheTime at Long.MAX_VALUE.
            try { cacheTime = Long.parseLong(time); } catch (Exception ignored) {}
        }
    }

    /**
     * Copies parsed profile data only. The certificate list is shared and the devices are wrapped
     * read-only. The udid, key file, profile file, password, cacheTime and the two source expiry
     * dates keep their defaults.
     */
    public DeviceProfile(DeviceProfile other) {
        this.name = other.name;
        this.certificates = other.certificates;
        this.appId = other.appId;
        this.bundleId = other.bundleId;
        this.sourcePath = other.sourcePath;
        this.development = other.development;
        this.expirationDate = other.expirationDate;
        this.provisionedDevices = Collections.unmodifiableCollection(other.provisionedDevices);
        this.entitlementsXml = other.entitlementsXml;
        this.teamId = other.teamId;
    }

    /**
     * The caller keeps ownership of the stream and nothing here closes it; no key or profile file
     * is attached.
     */
    public DeviceProfile(String sourcePath, InputStream stream) {
        this.sourcePath = sourcePath;
        init(stream);
    }

    /**
     * Sets cacheTime to the profile file's modification time, so a signed output that is not newer
     * than the file gets re-signed.
     */
    @SneakyThrows
    public DeviceProfile(File file) {
        profileFile = file;
        FileInputStream fis = new FileInputStream(file);
        try {
            init(fis);
            cacheTime = file.lastModified();
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * True when the character right after the team id and its separator is an asterisk. Example:
     * with team 'ABCDE12345', bundle 'ABCDE12345.*' gives i = 0 and substring(11) = '*', so it
     * returns true. Bundle 'ABCDE12345.com.app' gives false, and so does a bundle that lacks the
     * team id.
     */
    public boolean hasWildcardSuffix() {
        int i = bundleId.indexOf(teamId);

        if (StringUtils.countMatches(bundleId, teamId) < 1) {
            return false;
        }

        if (bundleId.substring(i + teamId.length() + 1) != null) {
            return bundleId.substring(i + teamId.length() + 1).startsWith("*");
        }

        return false;
    }

    /**
     * Unlike hasWildcardSuffix, this accepts an asterisk anywhere in the bundle id.
     */
    public boolean isWildcardBundle() {
        return bundleId.contains("*");
    }

    public void saveToProperties() {
        // Stored as 'keyPath;ENCRYPT:<cipher>;profilePath'. The leading NUL is the marker that
        // encryptConvert requires after decrypting, and it strips that marker.
        String prop = keyFile.getAbsolutePath() + ";ENCRYPT:" + EncryptUtils.encrypt("\0" + password, "<encryption-key>");
        if (profileFile != null) {
            prop += ";" + profileFile.getAbsolutePath();
        }

        // A key file outside a 'profN' directory is saved under index 0. The '.time' entry records
        // the save moment and becomes cacheTime on reload.
        int profIndex = this.getProfileIndex();
        String profParam = "ios.debug.instrumentation.prop." + profIndex;

        AppConfiguration.getInstance2().setProperty(profParam, prop);
        AppConfiguration.getInstance2().setProperty(profParam + ".time", String.valueOf(System.currentTimeMillis()));
    }

    public File getDefaultProfileDir() {
        return getProfileDir(null);
    }

    /**
     * On non-macOS hosts this is the key file's directory; on macOS it is a directory named after
     * the profile UUID under the application base directory. In cloud mode the result is also
     * passed through AppInfo.projectDir with the project id.
     */
    public File getProfileDir(Long projectId) {
        File baseDir = null;
        if (OperatingSystemUtil.isNotOsx()) {
            baseDir = keyFile.getParentFile(); // Uses Path from profProp
        } else {
            baseDir = new File(AppPaths.getBaseDirectory(), getUdid());
        }

        if (AppConfiguration.isCloud()) {
            baseDir = AppInfo.projectDir(baseDir, projectId);
        }

        return baseDir;
    }

    /**
     * Clears the configuration entry on every host. It removes files only on non-macOS, deleting
     * the key, the profile and the profile's whole parent directory.
     */
    @SneakyThrows
    public void deleteFiles() {
        int profIndex = this.getProfileIndex();
        String profParam = "ios.debug.instrumentation.prop." + profIndex;

        AppConfiguration.getInstance2().setProperty(profParam, null);

        if (OperatingSystemUtil.isNotOsx()) {
            if (keyFile.exists()) {
                keyFile.delete();
            }
            if (profileFile.exists()) {
                profileFile.delete();
            }
            FileUtils.deleteDirectory(profileFile.getParentFile());
        }
    }

    /**
     * Parses the number from a 'profN' parent directory of the key file; e.g. 'prof3' yields
     * substring(4) = '3' and returns 3. Any other directory name, or no key file, gives 0.
     */
    public int getProfileIndex() {
        if (keyFile != null) {
            String dirName = keyFile.getParentFile().getName();
            if (Pattern.matches("prof\\d+", dirName)) {
                return Integer.parseInt(dirName.substring(4));
            }
        }

        return 0;
    }

    /**
     * Any failure opening the key store, including a missing file, is reported as an incorrect
     * password before DeveloperProfileLogic.checkMatch runs.
     */
    public void validate() {
        try (InputStream is = new FileInputStream(keyFile)){
            KeyStore.getInstance("pkcs12", "SunJSSE").load(is, password.toCharArray());
        } catch (Exception e) {
            throw new RuntimeException("Password is incorrect.");
        }

        DeveloperProfileLogic.checkMatch(keyFile, profileFile, password);
    }

    /**
     * Reuses the key file's 'profN' directory. Otherwise it uses the UUID-named directory that
     * getProfileDir uses on macOS, creating it if missing.
     */
    public File getOrCreateProfileDir() {
        File results = null;

        if (keyFile == null ||
            !Pattern.matches("prof\\d+", keyFile.getParentFile().getName())) {
            // Fall back to a directory named after the profile UUID
            File baseDir = new File(AppPaths.getBaseDirectory(), getUdid());
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }

            results = baseDir;
        } else {
            results = keyFile.getParentFile();
        }

        return results;
    }

    /**
     * Runs the same checks in the same order as isUsable, but throws on the first failure instead
     * of logging.
     */
    public void verifyDevelopment() {
        if (!development) {
            throw new RuntimeException("The selected provisioning profile is not for development.");
        }
        if (expirationDate.before(new Date())) {
            throw new RuntimeException("The selected provisioning profile has expired.");
        }
        if (!bundleId.contains("*")) {
            throw new RuntimeException("The selected provisioning profile is not a wild card. There should be an asterisk (*) on the App ID.");
        }
    }

    /**
     * Requires a development profile, an unexpired effective expiry and an asterisk in the bundle
     * id. The first failing check is logged and returns false.
     */
    public boolean isUsable() {
        if (!development) {
            _log.info("The selected provisioning profile is not for development: " + this.toString());
            return false;
        }
        if (expirationDate.before(new Date())) {
            _log.info("The selected provisioning profile has expired: " + this.toString());
            return false;
        }
        if (!bundleId.contains("*")) {
            _log.info("The selected provisioning profile is not a wild card. There should be an asterisk (*) on the App ID: " + this.toString());
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ProvisionProfileInfo{" +
                "name='" + name + '\'' +
                ", team='" + teamId + '\'' +
                ", UDID='" + udid + '\'' +
                ", certificates='" + certificates.get(0).toString().substring(0, 25) + "...\"" +
                ", appId='" + appId + '\'' +
                ", bundleId='" + bundleId + '\'' +
                ", filename='" + ((profileFile != null)?profileFile.getName():name) + '\'' +
                ", dev='" + development + '\'' +
                '}';
    }

    /**
     * Builds a tab-separated row: UUID, padded name, padded bundle id, kind padded to 12, and days
     * left padded to 5 followed by 'days'.
     */
    public String formatRow(int nameWidth, int bundleWidth) {
        StringBuilder builder = new StringBuilder();

        //@formatter:off
        builder.append(udid);
        builder.append("\t");
        builder.append(CommonFuncs.padRight(name, nameWidth));
        builder.append("\t");
        builder.append(CommonFuncs.padRight(bundleId, bundleWidth));
        builder.append("\t");
        builder.append(CommonFuncs.padRight((development?"Development":"Distribution"), 12));
        builder.append("\t");
        builder.append(CommonFuncs.padRight("" + daysUntilExpiry(), 5));
        builder.append("days");
        //@formatter:on

        return builder.toString();
    }

    /**
     * Integer division truncates toward zero: 36 hours left gives 1, 12 hours past expiry gives 0,
     * and 36 hours past gives -1.
     */
    public long daysUntilExpiry() {
        long now = new Date().getTime();
        long expry = this.expirationDate.getTime();

        long spread = expry - now;
        long days = spread / (24 * 60 * 60 * 1000);
        return days;
    }

    /**
     * Slices from the start of '<!DOCTYPE' to the end of '</plist>'; if either marker is missing
     * it returns and leaves every parsed field unset. Example: start 100 and end 900 give a slice
     * of 900 + 8 - 100 = 808 bytes.
     */
    @SneakyThrows
    private void init(InputStream stream) {
        byte[] bytes = IOUtils.toByteArray(stream);
        NSDictionary dict;

        int start = indexOfBytes(bytes, "<!DOCTYPE".toCharArray());
        int end = indexOfBytes(bytes, "</plist>".toCharArray());
        if (start < 0 || end < 0) {
            return;
        }

        byte[] plistData = new byte[end + "</plist>".length() - start];
        System.arraycopy(bytes, start, plistData, 0, plistData.length);
        try {
            dict = (NSDictionary) XMLPropertyListParser.parse(plistData);
        } catch (Exception e) {
            throw new InternalException(e, "Unable to load: " + name, InternalException.USER_INPUT_ERROR);
        }

        this.name = String.valueOf(dict.objectForKey("Name"));
        this.appId = String.valueOf(dict.objectForKey("AppIDName"));

        // Each certificate is kept as base64 text in the shared CertificateData store rather than
        // as raw bytes.
        NSObject[] certs = ((NSArray) dict.objectForKey("DeveloperCertificates")).getArray();
        List<CertificateData> certificates = new LinkedList<>();
        for (NSObject cert : certs) {
            String base64 = ((NSData) cert).getBase64EncodedData();
            certificates.add(new CertificateData(base64));
        }

        NSDictionary ents = (NSDictionary) dict.objectForKey("Entitlements");
        String bundleId = ents.objectForKey("application-identifier").toString();
        String entsXml = ents.toXMLPropertyList();
        // The development flag comes from the get-task-allow entitlement.
        boolean dev = ((NSNumber) ents.objectForKey("get-task-allow")).boolValue();

        NSDate expDate = (NSDate) dict.objectForKey("ExpirationDate");
        NSObject udid = dict.objectForKey("UUID");

        String team = null;
        // The team id prefers the entitlement and falls back to the first element of
        // ApplicationIdentifierPrefix when that value is an array.
        NSObject appIdTeam = ents.objectForKey("com.apple.developer.team-identifier");
        team = (appIdTeam == null)?null:appIdTeam.toString();

        if (appIdTeam == null) {
            NSObject appIdPrefix = dict.get("ApplicationIdentifierPrefix");
            if (appIdPrefix != null) {
                if (appIdPrefix instanceof NSArray) {
                    appIdTeam = ((NSArray) appIdPrefix).objectAtIndex(0);
                    team = (appIdTeam == null) ? null : appIdTeam.toString();
                }
            }
        }

        List<String> devs = new LinkedList<>();
        // ProvisionedDevices may be absent, which gives an empty list, so hasNoDevices returns
        // true.
        NSArray nsDevs = (NSArray) dict.objectForKey("ProvisionedDevices");
        if (nsDevs != null) {
            for (NSObject nsDev : nsDevs.getArray()) {
                devs.add(nsDev.toString());
            }
        }

        // Fields are assigned only after every lookup and cast above has succeeded.
        this.certificates = certificates;
        this.bundleId = bundleId;
        this.development = dev;
        this.expirationDate = expDate.getDate();
        this.provisionExpiry = expDate.getDate();
        this.provisionedDevices = devs;
        this.entitlementsXml = entsXml;
        this.teamId = team;
        this.udid = String.valueOf(udid);
    }

    /**
     * Compares each byte with the chars taken as single values and resets the partial match on any
     * mismatch. It returns where the first full match began; e.g. '</plist>' starting at byte 892
     * returns 892.
     */
    private static int indexOfBytes(byte[] bytes, char[] chars) {
        int currStart = -1;
        int matched = 0;
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            if (chars[matched] == b) {
                if (matched == 0) {
                    currStart = i;
                }
                matched++;
                if (matched == chars.length) {
                    return currStart;
                }
            } else {
                matched = 0;
                currStart = -1;
            }
        }
        return currStart;
    }

    /**
     * Compares lower-cased ids, so case differences in the UUID still match; a null id never
     * matches.
     */
    public boolean containsDevice(String udid) {
        if (udid == null) {
            return false;
        }
        for (String pdk : provisionedDevices) {
            if (pdk.toLowerCase().equals(udid.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Each iteration starts a fresh CertificateIterator over the current certificate list.
     */
    public Iterable<String> getCertificateNames() {
        return () -> new CertificateIterator(DeviceProfile.this);
    }

    public String getAppId() {
        return appId;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public boolean isDevelopment() {
        return development;
    }

    public void setDevelopment(boolean development) {
        this.development = development;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public Collection<String> getProvisionedDevices() {
        return provisionedDevices;
    }

    public boolean hasNoDevices() {
        return provisionedDevices.isEmpty();
    }

    public String getUdid() {
        return udid;
    }

    public void setProvisionedDevices(Collection<String> provisionedDevices) {
        this.provisionedDevices = provisionedDevices;
    }

    public boolean isExpired() {
        return expirationDate.before(new Date());
    }

    /**
     * PROVISION is checked first, so it wins when both source dates equal the effective expiry.
     * UNKNOWN covers a null expiry and a date matching neither source, as after setExpirationDate
     * or on a copied profile whose source dates are unset.
     */
    public ExpiryKind getExpiryKind() {
        if (null != expirationDate) {
            if (expirationDate.equals(provisionExpiry)) {
                return ExpiryKind.PROVISION;
            } else if (expirationDate.equals(certExpiry)) {
                return ExpiryKind.CERTIFICATE;
            }
        }

        return ExpiryKind.UNKNOWN;
    }

    /**
     * Strips the 8-character 'ENCRYPT:' prefix and decrypts; the result is used only if it starts
     * with the NUL marker, which is then dropped. Otherwise, or when decryption fails, the
     * original string is returned with its prefix.
     */
    private static String encryptConvert(String str) {
        if (str != null && str.startsWith("ENCRYPT:")) {
            String original = str.substring(8);
            try {
                String decrypted = EncryptUtils.decrypt(original, "<encryption-key>");
                if (decrypted.startsWith("\0")) {
                    str = decrypted.substring(1);
                }
            } catch (Exception e) {
                _log.error("Failed to process encrypted password", e);
            }
        }

        return str;
    }

    /**
     * Re-signs the app shipped under ./bin/native, using the manager's default file name prefix.
     */
    public File getDefaultBundle() {
        return getBundledApp(new File("./bin/native/Paltiel.ipa"), ProvisioningProfileManager.defaultPrefix);
    }

    public File getBundledApp(File origFile, String fileName) {
        return getBundledApp(origFile, fileName, false);
    }

    /**
     * Signs origFile into '<fileName>.1.ipa' in this profile's directory. It rebuilds when
     * parallel is set, when the output is missing, or when the output is not newer than origFile
     * or cacheTime; otherwise it returns the existing file. With the default cacheTime every call
     * rebuilds.
     */
    public File getBundledApp(File origFile, String fileName, boolean parallel) {
        File result = new File(getOrCreateProfileDir(), fileName + ".1.ipa");
        String key = result.getAbsolutePath();

        ProfileLock fileLock = lockFor(key);

        _log.info("getBundeledAppForInstall - perform lock for key: " + key);

        // Taken before the try, so the finally block only unlocks a lock this thread holds.
        fileLock.getLock().lock();
        _log.info("getBundeledAppForInstall - acquired lock for key: " + key);

        try {
            if (parallel || !result.exists() || result.lastModified() <= origFile.lastModified() || result.lastModified() <= cacheTime) {
                // Deleted before signing, so a failed signing leaves no output and the next call
                // sees the file missing and retries.
                result.delete();

                File entFile = new File("./bin/native/debug-ent.xml");

                String certName = null;
                File provFile = null;

                if (! isDevelopment())
                {
                    throw new RuntimeException("iOS code signing is not configured with developer provisioning profile.");
                }
                try {
                    // No certificate name or provisioning file is passed; the profile itself is
                    // supplied through setProvisionProfile.
                    IosInstrumentation inst = new IosInstrumentation(origFile, result.getParentFile(), certName, provFile, NullProgressListener.getInstance());
                    inst.setEntitlementsFile(entFile);
                    inst.setOutputOverride(result);
                    inst.setProvisionProfile(this);
                    inst.resign();
                    inst.cleanUp();

                } catch (Exception e) {
                    throw new InternalException(e, "Unable to sign " + origFile, InternalException.INTERNAL_ERROR);
                }

                ProfileInstaller.install(result.getAbsolutePath(), (String) null);
            }
        } finally {
            fileLock.getLock().unlock();
            _log.info("getBundeledAppForInstall - released lock for key: " + key);
        }

        return result;
    }

    /**
     * putIfAbsent makes concurrent callers with the same key share one lock: the first stored lock
     * wins and later callers get it back, while their own new lock is discarded. Pruning starts
     * only once the map holds more than MAX_LOCKS entries.
     */
    private ProfileLock lockFor(String key) {
        ProfileLock newLock = new ProfileLock(this);
        ProfileLock previusLock = fileLocks.putIfAbsent(key, newLock);
        _log.info("getBundeledAppForInstall - previous value: " + previusLock);

        _log.info("Size of file locks map: " + fileLocks.size());

        if (fileLocks.size() > MAX_LOCKS) {
            _log.info("Maximum of: " + MAX_LOCKS + " was reached. Will remove old locks");
            pruneLocks();
        }

        return (previusLock != null)?previusLock:newLock;
    }

    /**
     * Age is measured from the lock's timestamp, which is set when the lock is created. Entries
     * past LOCK_MAX_AGE_MILLIS are removed even if held or awaited, and that case is only logged
     * as a warning.
     */
    private void pruneLocks() {
        Iterator<String> it = fileLocks.keySet().iterator();

        while (it.hasNext()) {
            String key = it.next();
            ProfileLock fileLock = fileLocks.get(key);

            long currentTimestamp = System.currentTimeMillis();
            long lockAge = currentTimestamp - fileLock.getTimestamp();
            _log.info("Lock age in millis: " + lockAge);

            if (lockAge > LOCK_MAX_AGE_MILLIS) {
                if (fileLock.getLock().isLocked() || fileLock.getLock().hasQueuedThreads()) {
                    _log.warn("Old locked lock was detected. Lock age in milliseconds: " + lockAge);
                }

                _log.info("Remove lock. Lock age in millis: " + lockAge + " Maximum lock age in millis: " + LOCK_MAX_AGE_MILLIS);
                it.remove();
            }
        }
    }

    public File getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(File keyFile) {
        this.keyFile = keyFile;
    }

    /**
     * Loads the PKCS12 key store with the decrypted password and lowers expirationDate for each
     * X509 certificate whose not-after date is earlier; certExpiry ends as the last certificate's
     * date. Example: a profile expiring later than its only certificate takes the certificate's
     * date, so getExpiryKind returns CERTIFICATE. Any failure, including a wrong password, becomes
     * 'Could not parse key file'.
     */
    private void loadCertificateDates() {
        InputStream is = null;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            is = new FileInputStream(keyFile);
            ks.load(is, password.toCharArray());
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String s = aliases.nextElement();
                Certificate cert = ks.getCertificate(s);
                if (cert instanceof X509Certificate) {
                    X509Certificate x = (X509Certificate) cert;
                    Date exDate = x.getNotAfter();
                    certExpiry = exDate;
                    if (exDate.before(expirationDate)) {
                        expirationDate = exDate;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not parse key file", e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    public File getProfileFile() {
        return profileFile;
    }

    public void setProfileFile(File profileFile) {
        this.profileFile = profileFile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Equal when the expiry, bundle id, development flag and device collections all match. A
     * profile with a null expiry or a null bundle id equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof DeviceProfile) {
            DeviceProfile other = (DeviceProfile) o;

            if (expirationDate != null) {
                if (!expirationDate.equals(other.getExpirationDate())) {
                    return false;
                }
            } else {
                return false;
            }

            if (bundleId != null) {
                if (!bundleId.equals(other.getBundleId())) {
                    return false;
                }
            } else {
                return false;
            }

            if (development != other.isDevelopment()) {
                return false;
            }

            return provisionedDevices.equals(other.provisionedDevices);
        }
        return false;
    }

    public String getEntitlementsXml() {
        return entitlementsXml;
    }

    public void setEntitlementsXml(String entitlementsXml) {
        this.entitlementsXml = entitlementsXml;
    }

    public String getTeamId() {
        return teamId;
    }
}
