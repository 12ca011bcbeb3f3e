/*
 * Reads a zip archive holding PKCS#12 keystores (".p12") and provisioning profiles
 * (".mobileprovision"). It reads the archive lazily, the first time check, getCertificates or
 * getProfiles is called. It keeps each certificate that is currently within its validity period,
 * and each profile, or only usable profiles when validOnly is set. Certificates are identified by
 * the Base64 text of their encoded form, and the static match methods compare that text with the
 * certificate names a profile lists. Entries can be copied back out of the archive by name, and
 * checkMatch does the same pairing check for a loose certificate file and a loose profile file.
 */
package com.torlelin.device.instrumentation.ios;

import com.torlelin.device.ios.profile.DeviceProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class DeveloperProfileLogic
{
    private final static Logger _log = Logger.getLogger(DeveloperProfileLogic.class);
    private final File archive;
    private final String password;
    /**
     * Guards against reading the archive again, since a second read would append duplicates to
     * both lists.
     */
    private boolean archiveRead = false;
    private List<SigningKeyInfo> certificates = new LinkedList<>();
    private List<DeviceProfile> profiles = new LinkedList<>();
    /**
     * When true, profiles that DeviceProfile does not report as usable are dropped while the
     * archive is read.
     */
    private boolean validOnly;
    /**
     * These flags record that entries of each kind were present. This lets check tell an archive
     * that had none of a kind apart from one whose entries all failed to load.
     */
    private boolean hasProfiles = false;
    private boolean hasCertificates = false;
    /**
     * Set when any certificate fails checkValidity. check then reports expiry rather than a wrong
     * password.
     */
    private boolean hasExpiredCertificate = false;

    public DeveloperProfileLogic(File archive, String password, boolean validOnly) {
        this.archive = archive;
        this.password = password;
        this.validOnly = validOnly;
    }

    /**
     * Scans every entry once and routes it by file suffix. An entry ending in neither suffix is
     * ignored. An IOException becomes an unchecked RuntimeException that names the archive, and
     * the zip is closed either way.
     */
    private void readArchive() {
        ZipFile zin = null;
        try {
            zin = new ZipFile(archive);
            @SuppressWarnings("unchecked")
            Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zin.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().endsWith(".p12")) {
                    hasCertificates = true;
                    loadCertificates(entry, zin.getInputStream(entry));
                }

                if (entry.getName().endsWith(".mobileprovision")) {
                    hasProfiles = true;
                    InputStream inputStream = zin.getInputStream(entry);
                    DeviceProfile mobileProvisionInfo = new DeviceProfile(entry.getName(), inputStream);
                    if (mobileProvisionInfo != null && (!validOnly || mobileProvisionInfo.isUsable())) {
                        profiles.add(mobileProvisionInfo);
                    }
                }
            }
        }
        catch (IOException e) {
            throw new RuntimeException("Could not read archive " + archive);
        }
        finally {
            if (zin != null) {
                try {
                    zin.close();
                }
                catch (IOException ignored) { }
            }
        }
        // Reached only if the loop finishes without an exception, so a failed read is tried again
        // on the next call.
        archiveRead = true;
    }

    /**
     * Throws if a kind of entry was present but nothing of that kind was kept. For example, a
     * single .p12 whose only certificate has expired leaves certificates empty with
     * hasExpiredCertificate set, so the message is "Certificate is Expired." A wrong password
     * makes the keystore load fail, adds nothing and leaves the flag false, so the message is
     * "Password is incorrect."
     */
    public void check() {
        if (!archiveRead) {
            readArchive();
        }

        if (hasProfiles && profiles.size() < 1) {
            throw new RuntimeException("Unable to read the provisioning profile.");
        }
        if (hasCertificates && certificates.size() < 1) {
            if (hasExpiredCertificate) {
                throw new RuntimeException("Certificate is Expired.");
            } else {
                throw new RuntimeException("Password is incorrect.");
            }
        }
    }

    /**
     * Opens one .p12 entry with the instance password and adds a SigningKeyInfo for each alias
     * whose certificate is currently valid. Load or keystore errors are only logged, and check
     * turns the resulting empty list into an error.
     */
    private void loadCertificates(ZipEntry entry, InputStream inputStream) {
        try {
            KeyStore ks = KeyStore.getInstance("pkcs12", "SunJSSE");
            ks.load(inputStream, password.toCharArray());
            Enumeration e = ks.aliases();
            while (e.hasMoreElements()) {
                String alias = (String) e.nextElement();
                Certificate c = ks.getCertificate(alias);
                // The Base64 of the encoded certificate is the identity that matchCertificates and
                // matchProfiles compare against a profile's certificate names.
                String key = new Base64().encodeAsString(c.getEncoded());
                String subjectDN = "";
                if (c instanceof X509Certificate) {
                    X509Certificate subject = (X509Certificate) c;
                    subjectDN = subject.getSubjectDN().toString();
                }
                // Skip certificates that are expired or not yet valid
                try{
                    ((X509Certificate) c).checkValidity();
                }catch(Exception ex){
                    hasExpiredCertificate = true;
                    continue;
                }
                // The filename stored is the zip entry name, which exportCertificate later uses to
                // find this entry again.
                SigningKeyInfo certificate = new SigningKeyInfo(key, subjectDN, alias, entry.getName(), ((X509Certificate) c). getNotAfter());
                certificates.add(certificate);
            }
        }
        catch (GeneralSecurityException e) {
            _log.warn("Could not read .p12 " + entry.getName(), e);
        }
        catch (IOException e) {
            _log.warn("Could not read .p12 " + entry.getName(), e);
        }
    }

    /**
     * Static form of loadCertificates for a standalone .p12 stream. It also skips certificates
     * outside their validity period, but records no expiry flag. Keystore errors are logged and
     * give back whatever was collected, which may be an empty list.
     */
    public static List<SigningKeyInfo> readCertificates(File certificateFile, InputStream inputStream, String password) {
        List<SigningKeyInfo> certificates = new LinkedList<>();
        try {
            KeyStore ks = KeyStore.getInstance("pkcs12", "SunJSSE");
            ks.load(inputStream, password.toCharArray());
            Enumeration e = ks.aliases();
            while (e.hasMoreElements()) {
                String alias = (String) e.nextElement();
                Certificate c = ks.getCertificate(alias);
                String key = new Base64().encodeAsString(c.getEncoded());
                String subjectDN = "";
                if (c instanceof X509Certificate) {
                    X509Certificate subject = (X509Certificate) c;
                    subjectDN = subject.getSubjectDN().toString();
                }
                // Skip certificates that are expired or not yet valid
                try{
                    ((X509Certificate) c).checkValidity();
                }catch(Exception ex){
                    continue;
                }
                SigningKeyInfo certificate = new SigningKeyInfo(key, subjectDN, alias, certificateFile.getName(), ((X509Certificate) c). getNotAfter());
                certificates.add(certificate);
            }
        }
        catch (GeneralSecurityException e) {
            _log.warn("Could not read .p12 " + certificateFile.getName(), e);
        }
        catch (IOException e) {
            _log.warn("Could not read .p12 " + certificateFile.getName(), e);
            // KeyStore.load reports an incorrect password as an IOException, so this case is given
            // the password message.
            throw new RuntimeException("Password is incorrect.");
        }
        return certificates;
    }

    private static int indexOfBytes(byte[] array, char[] pattern)
    {
        int startPos = -1;
        int nextPos = 0;
        for (int pos = 0; pos < array.length; pos++)
        {
            byte b = array[pos];
            if (pattern[nextPos] == b)
            {
                if (nextPos == 0)
                {
                    startPos = pos;
                }
                nextPos++;
                if (nextPos == pattern.length)
                {
                    return startPos;
                }
            }
            else
            {
                startPos = -1;
                nextPos = 0;
            }
        }
        return  startPos;
    }

    /**
     * Both getters trigger the lazy read and return the live internal lists, not copies.
     */
    public List<SigningKeyInfo> getCertificates() {
        if (!archiveRead) {
            this.readArchive();
        }
        return certificates;
    }

    public List<DeviceProfile> getProfiles() {
        if (!archiveRead) {
            this.readArchive();
        }
        return profiles;
    }

    /**
     * The certificate's filename is its zip entry name, so the lookup in extractEntry matches it
     * exactly.
     */
    public void exportCertificate(SigningKeyInfo certificate, File destination) {
        extractEntry(certificate.filename, destination);
    }

    public void exportProfile(DeviceProfile profile, File destination) {
        extractEntry(profile.getSourcePath(), destination);
    }

    /**
     * Reopens the archive and copies each entry whose name equals the given name to the
     * destination, creating parent directories first. If no entry matches, no destination file is
     * written and no error is raised.
     */
    private void extractEntry(String name, File destination) {
        destination.getParentFile().mkdirs();
        ZipFile zin = null;
        FileOutputStream outputStream = null;
        try {
            zin = new ZipFile(archive);
            @SuppressWarnings("unchecked")
            Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zin.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().equals(name)) {
                    InputStream in = zin.getInputStream(entry);

                    outputStream = new FileOutputStream(destination);
                    IOUtils.copy(in, outputStream);
                }
            }
        }
        catch (IOException e) {
            throw new RuntimeException("Could not read archive " + archive);
        }
        finally {
            if (zin != null) {
                try {
                    zin.close();
                }
                catch (IOException ignored) { }
            }
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Walks the profile's certificate names in order and takes the first certificate with an equal
     * key for each name. The result follows the profile's order, and a name with no match adds
     * nothing.
     */
    public static List<SigningKeyInfo> matchCertificates(DeviceProfile fileInfo, List<SigningKeyInfo> certificates) {
        LinkedList<SigningKeyInfo> certs = new LinkedList<>();
        for (String key : fileInfo.getCertificateNames()) {
            for (SigningKeyInfo certificate : certificates) {
                if (certificate.key.equals(key)) {
                    certs.add(certificate);
                    break;
                }
            }
        }
        return certs;
    }

    /**
     * Keeps each profile that lists the certificate's key. The break adds a profile at most once
     * even if it lists the key more than once.
     */
    public static List<DeviceProfile> matchProfiles(SigningKeyInfo certificate, List<DeviceProfile> profiles) {
        LinkedList<DeviceProfile> filteredProfiles = new LinkedList<>();
        for (DeviceProfile profile : profiles) {
            for (String key : profile.getCertificateNames()) {
                if (certificate.key.equals(key)) {
                    filteredProfiles.add(profile);
                    break;
                }
            }
        }
        return filteredProfiles;
    }

    /**
     * Throws unless the profile at profileFile lists at least one valid certificate from the .p12
     * at certificateFile. Read failures and password failures are reported as separate messages.
     */
    public static void checkMatch(File certificateFile, File profileFile, String password) {
        List<SigningKeyInfo> certificates = null;
        List<DeviceProfile> profiles = new LinkedList<>();
        DeviceProfile mobileProvisionInfo;
        try (FileInputStream inputStream = new FileInputStream(profileFile)) {
            mobileProvisionInfo = new DeviceProfile(profileFile.getName(), inputStream);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read the file: " + profileFile);
        }
        try (FileInputStream inputStream = new FileInputStream(certificateFile)) {
            certificates = DeveloperProfileLogic.readCertificates(certificateFile, inputStream, password);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read the file: " + certificateFile);
        } catch (Exception e) {
            throw new RuntimeException("Password is incorrect.");
        }
        if (DeveloperProfileLogic.matchCertificates(mobileProvisionInfo, certificates).size() == 0) {
            throw new RuntimeException("The selected certificate and provision profile doesn't match.");
        }
    }


    public static void main(String[] args) throws IOException {
        FileUtils.deleteDirectory(new File("C:\\workspace\\project\\autoBuildRegression\\testdata\\seetestdata\\scenarios"));
    }
}
