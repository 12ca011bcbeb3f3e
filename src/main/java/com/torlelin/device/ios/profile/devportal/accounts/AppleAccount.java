/*
 * Represents one Apple developer account for one team and owns its area on disk: a directory
 * appleId/teamId under the manager's accounts directory, holding a keys folder with teamId.p12, a
 * profs folder for saved profiles and a def folder. The p12 password is either set by the caller
 * or derived lazily from the team id through CliUtils.encrypt, and is then cached. Storing writes
 * a fresh PKCS12 keystore. Validity checks reopen it through ProcessP12File and cache the earliest
 * certificate expiry.
 */
package com.torlelin.device.ios.profile.devportal.accounts;

import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import utils.Pair;

import xign.client.entity.team.ADPTeam;

public class AppleAccount {

    private static Logger _log = Logger.getLogger(AppleAccount.class);


    private static final String keysDirName = "keys";
    private static final String profilesDirName = "profs";
    private static final String defaultDirName = "def";
    public static final String keyAliasPrefix = "apple_account_team_";


    private final AccountId accountId;

    /**
     * Null until set or first read. Once getP12Pwd has filled it, setP12Pwd refuses to change it.
     */
    private String p12Pwd;
    /**
     * Earliest notAfter seen by hasValidCertificate. It stays null until that check has processed
     * at least one certificate.
     */
    private Date expiry;
    private ADPTeam team;

    public AppleAccount(AccountId accountId) {
        this.accountId = accountId;
    }


    protected AccountId getAccountId() {
        return accountId;
    }

    public String getTeamId() {
        return accountId.getTeamId();
    }

    public String getAppleId() {
        return accountId.getAppleId();
    }


    /**
     * Writes the key and certificate with the derived or previously set password. getTeamDir runs
     * first so the account directories exist before the p12 path is built. The entry alias is the
     * account key, e.g. u:T1.
     */
    protected void store(PrivateKey privateKey, Certificate certificate) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        getTeamDir();
        String pwd = getP12Pwd();
        storeKeystore(accountId.toString(), getP12File(), privateKey, certificate, pwd);
        CliUtils.requireValid(getP12File(), "Failed to store p12file for: " + this.toString());
    }
    protected void store(PrivateKey privateKey, Certificate certificate, String pwd) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        getTeamDir();
        // Assigns the field directly rather than through setP12Pwd, so a supplied password
        // replaces any cached one and later validity checks open the file with it.
        this.p12Pwd = pwd;
        storeKeystore(accountId.toString(), getP12File(), privateKey, certificate, pwd);
        CliUtils.requireValid(getP12File(), "Failed to store p12file for: " + this.toString());
    }

    /**
     * Deletes the whole team directory, keys and profiles included. A failure is only logged and
     * never reaches the caller.
     */
    protected void remove() {
        try {
            FileUtils.forceDelete(getTeamDir());
        } catch (IOException e) {
           _log.error(e);
        }
    }

    /**
     * Creates appleId/teamId under the accounts directory when it is absent. Every other path in
     * this class is built on it, so any of the path getters may create directories as a side
     * effect.
     */
    public File getTeamDir() {
        File appleIdDir = new File(AppleAccountManager.getAccountsDir(), accountId.getAppleId());
        File teamIdDir = new File(appleIdDir, accountId.getTeamId());
        if (!teamIdDir.exists()) {
            teamIdDir.mkdirs();
            _log.info("Created team dir at: " + teamIdDir);
        }
        return teamIdDir;
    }

    public File getKeysDir() {
        File certsDir = new File(getTeamDir(), keysDirName);
        if (!certsDir.exists()) {
            certsDir.mkdirs();
            _log.info("Created cert dir for team:" + accountId.toString() + " at: " + certsDir);
        }
        return certsDir;
    }

    public File getProfilesDir()
    {
        File profsDir = new File(getTeamDir(), profilesDirName);
        if (!profsDir.exists()) {
            profsDir.mkdirs();
            _log.info("Created cert dir for team:" + accountId.toString() + " at: " + profsDir);
        }
        return profsDir;
    }

    public File getDefaultDir()
    {
        File defaultDir = new File(getTeamDir(), defaultDirName);
        if (!defaultDir.exists()) {
            defaultDir.mkdirs();
            _log.info("Created cert dir for team:" + accountId.toString() + " at: " + defaultDir);
        }
        return defaultDir;
    }


    @SneakyThrows
    public File saveProfile(byte[] bytes, String path)
    {
        // The path is resolved under profs. FileUtils creates missing parent directories and
        // overwrites an existing file, and @SneakyThrows lets an IOException escape undeclared.
        File profileFile = new File(getProfilesDir(), path);
        FileUtils.copyInputStreamToFile(new ByteArrayInputStream(bytes), profileFile);
        return profileFile;
    }

    public File getP12File() {
        // Builds keys/<teamId>.p12, e.g. keys/T1.p12 for team T1. Only the path is built here, so
        // the file may not exist yet.
        return new File(getKeysDir(), accountId.getTeamId() + ".p12");
    }

    protected void load() {
        // Only passes the p12 file to CliUtils.requireValid; the keystore itself is not opened
        // until a validity check.
        CliUtils.requireValid(getP12File(), "Failed to load p12file for: " + this.toString());
    }


    @Override
    public String toString() {
        return accountId.toString();
    }


    private String keyAlias(String pwd) {
        CliUtils.requireValid(pwd, "key");
        return keyAliasPrefix + pwd + accountId.getTeamId();
    }

    private String encryptPassword() {
        String password = CliUtils.encrypt(getTeamId());
        CliUtils.requireValid(password, "Failed to load password for p12 file for: " + this.toString());
        return password;
    }

    public String getP12Pwd() {
        // Derives the password from the team id on the first call and caches it, so later calls,
        // and any later setP12Pwd, see the same value.
        if (p12Pwd == null)
        {
            p12Pwd = encryptPassword();
        }
        return p12Pwd;
    }

    public void setP12Pwd(String p12Pwd) {
        // Succeeds only while no password is cached. Once getP12Pwd or an earlier set has filled
        // the field, it throws.
        if (this.p12Pwd == null) {
            this.p12Pwd = p12Pwd;
        }
        else
        {
            throw new RuntimeException("Password already Sated");
        }
    }

    protected static void storeKeystore(String alias, File keyStoreFile, PrivateKey privateKey, Certificate certificate, String pwd) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("pkcs12");
        // Loading with null initialises an empty keystore, which setKeyEntry requires. The written
        // file therefore holds only this one entry and replaces any earlier content.
        keyStore.load(null, null);
        if (!keyStoreFile.exists()) {
            keyStoreFile.getParentFile().mkdirs();
        }
        // One password protects both the private key entry and the store's integrity, matching
        // ProcessP12File, which reads both back with a single password.
        keyStore.setKeyEntry(alias, privateKey, pwd.toCharArray(), new Certificate[]{certificate});
        try (FileOutputStream fos = new FileOutputStream(keyStoreFile)) {
            keyStore.store(fos, pwd.toCharArray());
        }
    }

    /**
     * Checks all certificates in the p12 file and caches the earliest expiry date.
     */
    public boolean hasValidCertificate() {
        Calendar calendar = Calendar.getInstance();
        // Once expiry is cached, the answer comes only from comparing it with now. The file is not
        // reopened, so a replaced keystore is not re-examined.
        if (expiry != null)
            return expiry.after(calendar.getTime());
        // Built before the try block, so a missing or unreadable p12 file propagates
        // ProcessP12File's RuntimeException instead of returning false.
        ProcessP12File processP12File = new ProcessP12File
                (getP12File(), getP12Pwd());
        List<Pair<X509Certificate, PrivateKey>> certificates = processP12File.getCertificates();
        try {
            for (Pair<X509Certificate, PrivateKey> pair : certificates) {
                X509Certificate certificate = pair.getKey();
                // Throws if this certificate is expired or not yet valid, which ends the loop and
                // returns false. Certificates checked earlier may already have set expiry.
                certificate.checkValidity();
                // Keeps the minimum notAfter. With one certificate ending at A and another ending
                // earlier at B, in either order, expiry ends as B.
                if (expiry == null)
                    setExpiry(certificate.getNotAfter());
                else if (expiry.after(certificate.getNotAfter()))
                    setExpiry(certificate.getNotAfter());
            }
            return true;
        } catch (Exception e) {
            _log.info(this.toString() + ": has no valid certificate");
            return false;
        }
    }

     public ADPTeam getTeam() {
        return team;
    }

    public void setTeam(ADPTeam team) {
        this.team = team;
    }

    public Date getExpiry() {
        // Runs the validity check only for its side effect of filling expiry. The result is still
        // null if no certificate was processed.
        if (expiry == null)
            hasValidCertificate();
        return expiry;
    }
    private void setExpiry(Date expiry)
    {
        this.expiry =expiry;
    }


    public String getKey() {
        return accountId.toKey();
    }
}
