/*
 * Wraps one AppleDeveloperPortalClient session for one AppleAccount and exposes team, device, app
 * ID and profile operations. Each portal call catches AppleDeveloperPortalClientException. If the
 * message is exactly "client not connected", it removes the account from ClientRegistry and
 * rethrows a ClientNotConnected; any other error is rethrown, and @SneakyThrows lets these checked
 * exceptions escape without being declared. Higher-level methods combine listing and adding: a
 * device or app ID is added only when a case-insensitive lookup finds none. renew replaces the
 * session, keeps the selected team and registers the client again.
 */
package com.torlelin.device.ios.profile.devportal.clients;

import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.accounts.model.DeviceInfo;
import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;
import com.torlelin.device.ios.profile.devportal.api.SigningPrompter;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.device.ADPDevice;
import xign.client.entity.device.DeviceProvider;
import xign.client.entity.identifiers.ADPAppId;
import xign.client.entity.identifiers.AppIdProvider;
import xign.client.entity.profile.ADPProfile;
import xign.client.entity.profile.ProfileProvider;
import xign.client.entity.team.ADPTeam;
import xign.client.entity.team.TeamProvider;
import xign.client.execption.AppleDeveloperPortalClientException;

/**
 * Uses a raw Comparator whose compare casts both arguments, so only PortalClient instances may be
 * compared.
 */
public class PortalClient implements Comparator {

    private static Logger _log = Logger.getLogger(PortalClient.class);

    /**
     * Not final, because renew swaps in a freshly logged-in session.
     */
    private AppleDeveloperPortalClient client;
    private final AppleAccount account;
    /**
     * Epoch milliseconds of construction or of the last successful renew.
     */
    private long createdTime;


    public PortalClient(AppleAccount account, AppleDeveloperPortalClient client) {
        CliUtils.requireValid(account, "can't create PortalClient, account is null");
        CliUtils.requireValid(account, "can't create PortalClient, client is null");

        this.client = client;
        this.account = account;
        createdTime = System.currentTimeMillis();
    }

    public void renew(String appleId, String password) {

        // The team is read from the old session first, so the new session can select the same
        // team.
        final ADPTeam selectedTeam = client.getSelectedTeam();

        // Renewal may only log in again as the account's own Apple ID; a different ID throws
        // before any login.
        if (!account.getAppleId().equals(appleId)) {
            throw new RuntimeException("Failed to renew client to " + account + "mismatch of AppleId");
        }

        try {
            // This local shadows the field. The field is replaced only after login and team
            // selection both succeed.
            AppleDeveloperPortalClient client = AppleDeveloperPortalClient.create(account.getAppleId(), password);
            client.selectTeam(selectedTeam);
            this.client = client;
            createdTime = System.currentTimeMillis();
            // Re-adding under the same account key overwrites any existing registry entry with
            // this object.
            ClientRegistry.addClient(account, this);

        } catch (AppleDeveloperPortalClientException e) {
            // The failure is logged and not rethrown. The client is dropped from the registry, but
            // this object keeps its previous session.
            _log.error("Failed to renew  client for account " + account, e);
            ClientRegistry.removeClient(account);
        }
    }

    @SneakyThrows
    public List<ADPTeam> listTeams() {

        List<ADPTeam> ADPTeams = null;
        try {
            ADPTeams = client.getProvider(TeamProvider.class).listTeams();
        } catch (AppleDeveloperPortalClientException e) {
            // Disconnection is detected only by this exact message text.
            if ("client not connected".equals(e.getMessage())) {
                _log.error("Failed to get list teams for account " + account, e);
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(e.getMessage());
            } else {
                throw e;
            }
        }
        return ADPTeams;
    }

    public ADPTeam getSelectedTeam() {
        return client.getSelectedTeam();
    }

    @SneakyThrows
    public List<ADPDevice> listDevices() {
        List<ADPDevice> devices = null;
        try {
            devices = client.getProvider(DeviceProvider.class).listDevices();
        } catch (AppleDeveloperPortalClientException e) {
            if ("client not connected".equals(e.getMessage())) {
                _log.error("Failed to get list device for account " + account, e);
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(e.getMessage());
            } else {
                throw e;
            }
        }
        return devices;
    }

    /**
     * Does nothing when a device with the same UDID, compared ignoring case, is already
     * registered.
     */
    public void addDevice(DeviceInfo device, SigningPrompter prompter) {
        CliUtils.requireValid(device, "can't add device account, device is null");
        List<ADPDevice> devices = listDevices();
        ADPDevice deviceOptional = findDevice(device, devices);
        if (deviceOptional == null) {
            confirmAndAddDevice(device, prompter);

        }
    }

    @SneakyThrows
    public void confirmAndAddDevice(DeviceInfo device, SigningPrompter confirmDialog) {
        try {
            // A null prompter adds the device without asking; a refusal throws a RuntimeException
            // instead of returning.
            if (confirmDialog == null || confirmDialog.confirm(getAccount(), device)) {
                client.getProvider(DeviceProvider.class).addDevice(device.getUdid(), device.getDeviceName());
                List<ADPDevice> devices;
                //Verify added device
                devices = client.getProvider(DeviceProvider.class).listDevices();
                // The listed device numbers are lowercased so that, e.g., "ABC123" from the portal
                // matches a requested "abc123".
                Set<String> udids = devices.stream().map(d -> d.deviceNumber.toLowerCase()).collect(Collectors.toSet());
                if (!udids.contains(device.getUdid().toLowerCase())) {
                    throw new RuntimeException("Failed to add device to account " + account);
                } else {
                    _log.debug("Added device: " + device + " to account " + account);
                }
            } else {
                throw new RuntimeException("User refused to add device to account");
            }
        } catch (AppleDeveloperPortalClientException e) {
            _log.error("Failed to add device to account " + account, e);
            if ("client not connected".equals(e.getMessage())) {
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(e.getMessage());
            } else {
                throw e;
            }
        }

    }

    /**
     * Returns the first device whose number equals the UDID ignoring case, or null when none
     * matches.
     */
    private ADPDevice findDevice(DeviceInfo device, List<ADPDevice> devices) {
        for (ADPDevice dvc : devices) {
            if (dvc.deviceNumber.equalsIgnoreCase(device.getUdid())) {
                return dvc;

            }

        }
        return null;
    }

    @SneakyThrows
    public List<ADPAppId> listAppIds() {
        List<ADPAppId> appIds = null;
        try {
            appIds = client.getProvider(AppIdProvider.class).listAppIds();
        } catch (AppleDeveloperPortalClientException e) {
            if ("client not connected".equals(e.getMessage())) {
                _log.error("Failed to get list of app IDs for account " + account, e);
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(e.getMessage());
            } else {
                throw e;
            }
        }

        return appIds;
    }

    /**
     * Rejects any identifier containing "*", returns an existing iOS app ID with the same
     * identifier ignoring case, and otherwise creates an explicit app ID.
     */
    @SneakyThrows
    public ADPAppId getOrAddAppId(String appId) {
        ADPAppId appIdToAdd;
        CliUtils.requireValid(appId, "Can't to add app ID to account " + account + " app ID is null.");
        if (appId.contains("*")) {
            throw new RuntimeException("In order to add WildCardAppID use the method addWildCardAppIDIfNeeded()");
        }
        List<ADPAppId> appIds = listAppIds();
        appIdToAdd = findAppId(appId, appIds);
        if (appIdToAdd != null) {
            return appIdToAdd;
        }

        try {
            // The display name is a fixed prefix plus the app ID with every character that is not
            // a letter, digit or whitespace replaced by a space, e.g. "com.foo.bar" becomes "com
            // foo bar".
            appIdToAdd = client.getProvider(AppIdProvider.class).addAppId(false, appId, "Experitest Explicit " + appId.replaceAll("[^a-zA-Z0-9\\s]", " "));
        } catch (AppleDeveloperPortalClientException e) {
            if ("client not connected".equals(e.getMessage())) {
                _log.error("Failed to add app ID:" + appId + " to account " + account, e);
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(e.getMessage());
            } else {
                throw e;
            }
        }
        return appIdToAdd;

    }

    private ADPAppId findAppId(String appId, List<ADPAppId> appIds) {

        // Only app IDs whose platform is exactly "ios" are considered, and the first identifier
        // match ignoring case wins.
        ADPAppId appIdToAdd = appIds.stream()
                .filter(adpAppId -> adpAppId.appIdPlatform.equals("ios"))
                .filter(adpAppId -> adpAppId.identifier.equalsIgnoreCase(appId))
                .findFirst()
                .orElse(null);

        return appIdToAdd;
    }

    @SneakyThrows
    public ADPAppId getOrAddWildCardAppId() {

        // Free-program teams are rejected before any listing or portal change.
        if (client.getSelectedTeam().isFreeProvisioningProgram()) {
            throw new RuntimeException("Can't add WildCardAppID to free provisioning program");
        }
        List<ADPAppId> appIds = listAppIds();
        ADPAppId wildCardAppID = findWildCardAppId(appIds);
        if (wildCardAppID != null) {
            return wildCardAppID;
        }
        try {
            // The true flag together with the "*" identifier asks the portal for the wildcard app
            // ID.
            wildCardAppID = client.getProvider(AppIdProvider.class).addAppId(true, "*", "Experitest WildCard");
        } catch (AppleDeveloperPortalClientException e) {
            if ("client not connected".equals(e.getMessage())) {
                _log.error("Failed to add wildCard app ID to account: " + account, e);
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(e.getMessage());
            } else {
                throw e;
            }
        }
        return wildCardAppID;
    }

    private ADPAppId findWildCardAppId(List<ADPAppId> appIds) {
        return findAppId("*", appIds);
    }


    @SneakyThrows
    public ADPProfile downloadProfile(ADPAppId appId) {
        ADPProfile profile;
        // A null app ID fails before the portal is contacted.
        CliUtils.requireValid(appId, "Can't downLoad profile for the account " + account + " app ID is null.");

        try {
            ProfileProvider pProvider = client.getProvider(ProfileProvider.class);
            profile = pProvider.downloadTeamProvisioningProfile(appId);
        } catch (AppleDeveloperPortalClientException e) {
            if ("client not connected".equals(e.getMessage())) {
                _log.error("Failed to downLoad profile for the account: " + account, e);
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(e.getMessage());
            } else {
                throw e;
            }
        }

        return profile;
    }

    public String bundleIdFor(String appId) {
        CliUtils.requireValid(appId, "App ID is null.");
        // Builds "com." + team ID + "_" + app ID from the current session's selected team, e.g.
        // team "T1" and app "demo" give "com.T1_demo".
        String teamIdPrefix = "com." + getSelectedTeam().teamId + "_";
        return teamIdPrefix + appId;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public AppleAccount getAccount() {
        return account;
    }

    /**
     * Free-program clients sort first, then clients whose account expiry is later. Two equal
     * clients compare as 0.
     */
    public int compareClients(final PortalClient one, final PortalClient other) {

        boolean oneFree = one.getSelectedTeam().isFreeProvisioningProgram();
        boolean otherFree = other.getSelectedTeam().isFreeProvisioningProgram();
        if (oneFree != otherFree) {
            return oneFree ? -1 : 1;
        }
        return other.getAccount().getExpiry().compareTo(one.getAccount().getExpiry());
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        // Passing anything other than a PortalClient raises a ClassCastException.
        return compareClients((PortalClient) lhs, (PortalClient) rhs);
    }
}
