/*
 * Keeps a process-wide registry of AppleAccount objects keyed by appleId:teamId and mirrors it on
 * disk under an apple-accounts directory. Accounts enter the registry by adding, which first
 * writes a new p12 keystore, or by load, which walks the appleId/teamId directory tree. Removing
 * deletes the team directory and drops the entry. The map is static, so all manager instances
 * share the same accounts, while the mutating methods synchronise on the instance.
 */
package com.torlelin.device.ios.profile.devportal.accounts;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.ios.profile.devportal.AccountNotAddedException;
import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class AppleAccountManager {

    private static Logger _log = Logger.getLogger(AppleAccountManager.class);

    private static final String accountsDirName = "apple-accounts";

    /**
     * Static, so shared by every instance. Keys come from AccountId.toKey.
     */
    private final static ConcurrentHashMap<String, AppleAccount> accounts = new ConcurrentHashMap<>();

    public static File getAccountsDir() {
        // The accounts root sits under whatever AppConfiguration.getConfigurationFile returns and
        // is created when absent. AppleAccount builds its team paths from it.
        File accountsDir = new File(AppConfiguration.getConfigurationFile(), accountsDirName);
        if (!accountsDir.exists()) {
            accountsDir.mkdirs();
            _log.info("Created apple account dir at: " + accountsDir);
        }
        return accountsDir;
    }
    private static Object lock = new Object();

    /**
     * Static lookup that returns null for an unregistered pair. It takes a separate static lock
     * rather than an instance monitor.
     */
    public static AppleAccount getAccount(String appleId, String teamId) {
        synchronized (lock) {
            return accounts.get(AccountId.of(appleId, teamId).toKey());
        }
    }

    public AppleAccount findAccount(String appleId, String teamId) {
        // Same lookup as getAccount but without any lock; returns null for an unknown pair.
        return accounts.get(AccountId.of(appleId, teamId).toKey());
    }

    @SneakyThrows
    public synchronized AppleAccount addAccount(String appleId, String teamId, Certificate certificate, PrivateKey privateKey) {
        // A duplicate fails here, before the try, and so surfaces as a RuntimeException. A failure
        // to write the keystore becomes AccountNotAddedException and leaves the registry
        // unchanged. @SneakyThrows lets checked exceptions pass undeclared.
        assertAvailable(appleId, teamId);
        AppleAccount account = new AppleAccount(AccountId.of(appleId, teamId));
        try {
            account.store(privateKey, certificate);
            accounts.put(account.getKey(), account);
            _log.info("Account: " + account + " added.");
            return account;
        } catch (Exception ex) {
            _log.error("Failed to add account: " + account, ex);
            throw new AccountNotAddedException("Failed to add account: " + account);
        }
    }

    @SneakyThrows
    public synchronized AppleAccount addAccount(String appleId, String teamId, Certificate certificate, PrivateKey privateKey, String pwd) {
        assertAvailable(appleId, teamId);
        AppleAccount account = new AppleAccount(AccountId.of(appleId, teamId));
        try {
            // Same as the other addAccount, except the keystore is written with the supplied
            // password, which the account then caches.
            account.store(privateKey, certificate, pwd);
            accounts.put(account.getKey(), account);
            _log.info("Account: " + account + " added.");
            return account;
        } catch (Exception ex) {
            _log.error("Failed to add account: " + account, ex);
            throw new AccountNotAddedException("Failed to add account: " + account);
        }
    }

    private synchronized void loadAccount(String appleId, String teamId) {
        AppleAccount account = new AppleAccount(AccountId.of(appleId, teamId));
        try {
            // Unlike addAccount, any failure here, an already registered pair included, is only
            // logged as a warning, so one bad directory does not stop load.
            assertAvailable(appleId, teamId);
            account.load();
            accounts.put(account.getKey(), account);
            _log.info("Loaded account: " + account);
        } catch (Exception ex) {
            _log.warn("Failed to load account: " + account, ex);
        }
    }


    public synchronized void removeAccount(String appleId, String teamId) {
        CliUtils.requireValid(appleId, "Cannot remove account: AppleId is null");
        CliUtils.requireValid(teamId, "Cannot remove account: teamId is null");
        AccountId id = AccountId.of(appleId, teamId);
        // An unknown pair is ignored. For a known pair the team directory is deleted before the
        // entry is dropped, and the entry is removed even if deletion failed.
        if (accounts.containsKey(id.toKey())) {
            AppleAccount account = accounts.get(id.toKey());
            account.remove();
            accounts.remove(id.toKey());
            _log.info("Removed account: " + account);
        }
    }

    public synchronized boolean isAvailable(String appleId, String teamId) {
        CliUtils.requireValid(appleId, "Cannot add account: AppleId");
        CliUtils.requireValid(teamId, "Cannot add account: teamId");
        // True means no account with this key is registered yet.
        return !accounts.containsKey(AccountId.of(appleId, teamId).toKey());
    }

    private void assertAvailable(String appleId, String teamId) {
        if (!isAvailable(appleId, teamId))
        {
            String error = "The account: " + appleId + ":" + teamId + " already exist";
            _log.error(error);
            throw new RuntimeException(error);
        }
    }


    /**
     * Loads every account stored as a directory layout of appleId/teamId under the accounts dir.
     */
    public void load() {
        // Each subdirectory name is taken as an Apple ID and each of its subdirectories as a team
        // ID. Plain files at either level are skipped.
        for (File appleIdDir : getAccountsDir().listFiles(file -> file.isDirectory())) {
            for (File teamIdDir : appleIdDir.listFiles(file -> file.isDirectory())) {
                loadAccount(appleIdDir.getName(), teamIdDir.getName());
            }
        }
    }

    public List<AppleAccount> getAccounts() {

        // Returns a new list, so changes to it do not affect the registry.
        return new ArrayList<>(accounts.values());
    }


    public static void main(String[] args) {
    }
}
