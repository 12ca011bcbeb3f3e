/*
 * Manages Apple developer accounts and uses them to produce iOS signing material. addAccount logs
 * in to the portal, picks the iOS team, creates a development certificate with a local private
 * key, and saves the account. It also registers a PortalClient in ClientRegistry and writes a
 * per-account property recording the free-program flag and an optional encrypted password. login,
 * logout and listAccountStatuses keep registry clients in step with accounts. signApplication and
 * createWildcardProfile use those clients, or a fresh one, to get an app ID, register devices and
 * download a provisioning profile. When no client is connected, the SigningPrompter is asked for
 * credentials or a password.
 */
package com.torlelin.device.ios.profile.devportal;

import static com.torlelin.device.ios.profile.devportal.cli.config.CliUtils.decrypt;
import static com.torlelin.device.ios.profile.devportal.cli.config.CliUtils.encrypt;
import static com.torlelin.device.ios.profile.devportal.cli.config.CliUtils.requireValid;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.ios.profile.devportal.api.Artifact;
import com.torlelin.device.ios.profile.devportal.api.AppleCredentials;
import com.torlelin.device.ios.profile.devportal.api.CertificateChoice;
import com.torlelin.device.ios.profile.devportal.api.ProvisioningContext;
import com.torlelin.device.ios.profile.devportal.api.SigningPrompter;
import com.torlelin.device.ios.profile.devportal.accounts.AccountId;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccountManager;
import com.torlelin.device.ios.profile.devportal.accounts.model.CertificateInfo;
import com.torlelin.device.ios.profile.devportal.accounts.model.DeviceInfo;
import com.torlelin.device.ios.profile.devportal.clients.ClientNotConnected;
import com.torlelin.device.ios.profile.devportal.clients.ClientRegistry;
import com.torlelin.device.ios.profile.devportal.clients.PortalClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.PKCS10CertificationRequest;

import utils.MachineProperties;
import utils.Pair;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.certificate.ADPCertificate;
import xign.client.entity.certificate.ADPCertificateRequest;
import xign.client.entity.certificate.CertificateProvider;
import xign.client.entity.device.ADPDevice;
import xign.client.entity.identifiers.ADPAppId;
import xign.client.entity.profile.ADPProfile;
import xign.client.entity.team.ADPTeam;
import xign.client.entity.team.TeamProvider;
import xign.client.execption.AppleDeveloperPortalClientException;
import xign.client.execption.AppleServiceException;
import xign.keystore.SecurityUtils;

public class AppleDevPortalService {
	
	/**
	 * Shared by every instance of the service.
	 */
	private static Logger _log = Logger.getLogger(AppleDevPortalService.class);
	
	private final AppleAccountManager accountManager;
	private final SigningPrompter prompter;
	/**
	 * The configuration key for an account is this prefix plus the account's string form, as built
	 * in storeAccountWithFreeFlag, isFreeProvisioningAccount, loadStoredPassword and
	 * removeAccount.
	 */
	public final String accountKeyPrefix = "dev_account_";

	/**
	 * Saved accounts are loaded here, so listAccounts and the methods built on it see them at
	 * once. Registry clients are only created later, by addAccount or login.
	 */
	public AppleDevPortalService(SigningPrompter prompter) {
		this.prompter = prompter;
		accountManager = new AppleAccountManager();
		accountManager.load();
	}

	/**
	 * Logs in with the given credentials on each call and keeps only teams with an "ios"
	 * membership. When filterFree is true, free-provisioning-program teams are dropped as well;
	 * when false, every iOS team is returned.
	 */
	public List<ADPTeam> listIosTeams(String id, String pwd, boolean filterFree) {
		_log.debug("Trying to get list teams of " + id);
		return AppleDeveloperPortalClient.create(id, pwd)
				.getProvider(TeamProvider.class).listTeams().stream()
				.filter(team -> team.memberships.stream()
						.anyMatch(m -> m.platform.equals("ios")))
				.filter(team -> filterFree ? !team.isFreeProvisioningProgram()
						: true)
				.collect(Collectors.toList());
	}

	/**
	 * Each failure surfaces as AccountNotAddedException. Validation failures from requireValid are
	 * thrown before the try block, so they propagate as they are.
	 */
	public AppleAccount addAccount(AppleCredentials handler) {

		validateCredentials(handler);

		_log.info("Will add apple account: " + handler.getAppleId()
				+ ": " + handler.getTeamId());
		try {
			AppleDeveloperPortalClient client = AppleDeveloperPortalClient
					.create(handler.getAppleId(), handler.getPassword());
			// The team must have an iOS membership and match the requested team ID ignoring case;
			// otherwise findTeamById throws, and the catch below wraps it.
			ADPTeam team = client.selectTeam(findTeamById(handler, client
					.getProvider(TeamProvider.class).listTeams()));
			// The duplicate check comes after login but before any certificate is created, so an
			// already-known account never causes a new portal certificate to be issued.
			ensureAccountAbsent(handler.getAppleId(), handler.getTeamId());
			Pair<ADPCertificate, PrivateKey> certPair = createCertificatePair(
					handler, client, team);

			byte[] certBytes = certPair.getKey().certContent;
			// The portal returns the certificate as raw bytes, which are parsed as X.509 so the
			// account manager can pair them with the private key.
			Certificate cert = CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(certBytes));
			AppleAccount addAccount = null;
			// A user-supplied P12 password is passed on only when present; otherwise the account
			// manager's other overload is used.
			if (handler.getP12Pwd() != null) {
				addAccount = accountManager.addAccount(handler.getAppleId(),
						handler.getTeamId(), cert, certPair.getValue(),
						handler.getP12Pwd());
			} else {
				addAccount = accountManager.addAccount(handler.getAppleId(),
						handler.getTeamId(), cert, certPair.getValue());
			}
			// The selected team is kept on the account so storeAccount can read its free-program
			// flag.
			addAccount.setTeam(client.getSelectedTeam());
			ClientRegistry.addClient(addAccount,
					new PortalClient(addAccount, client));
			storeAccount(addAccount, handler.getPassword(),
					handler.isTeamScoped());
			return addAccount;
		} catch (AccountNotAddedException any) {
			throw any;
		} catch (Exception any) {
			String msg = "Failed to add apple developer account with appleId: "
					+ handler.getAppleId() + " and teamId: "
					+ handler.getTeamId() + " reason: " + any.getMessage();
			_log.error(msg, any);
			throw new AccountNotAddedException(msg);
		}
	}

	/**
	 * Uses a new portal login, not a registry client, and returns true only if
	 * revokeDevelopmentCert did not throw. Any exception is logged and reported as false.
	 */
	public boolean revokeCertificate(AppleCredentials handler,
			CertificateInfo cert) {
		validateCredentials(handler);
		CertificateInfo.validate(cert);
		_log.info("Will revoke cert: " + cert + " from account:"
				+ handler.getAppleId() + ": " + handler.getTeamId());
		int failures = 1;
		try {
			AppleDeveloperPortalClient newClient = AppleDeveloperPortalClient
					.create(handler.getAppleId(), handler.getPassword());
			CertificateProvider sigingCertProvider = newClient
					.getProvider(CertificateProvider.class);
			sigingCertProvider.revokeDevelopmentCert(cert.getCertificate());
		} catch (Exception any) {
			failures = 0;
			_log.error("Failed to revoke cert " + cert, any);
		}
		return failures == 1;
	}

	private void storeAccount(AppleAccount addAccount, String password,
			boolean storePsw) {
		// An account with no team is recorded as not free.
		storeAccountWithFreeFlag(addAccount, password, storePsw,
				addAccount.getTeam() != null
						? addAccount.getTeam().isFreeProvisioningProgram()
						: false);
	}

	// Stored as "FreeProvisioningProgram:<flag>" optionally followed by ";ENCRIPT:<encrypted password>"
	private void storeAccountWithFreeFlag(AppleAccount addAccount,
			String password, boolean storePsw, boolean free) {
		// Example: free=true with a stored password "x" gives
		// "FreeProvisioningProgram:true;ENCRIPT:" followed by encrypt("x"). With storePsw false
		// the ENCRIPT part is absent, so an earlier stored password is overwritten.
		String value = "FreeProvisioningProgram:" + free;

		if (storePsw) {
			requireValid(password, "Password to store is empty");
			String encrypt = encrypt(password);
			value += ";ENCRIPT:" + encrypt;
		}

		AppConfiguration.getInstance().setProperty(
				accountKeyPrefix + addAccount, value);
	}

	/**
	 * Returns false when the property is missing, empty or unparsable.
	 */
	public boolean isFreeProvisioningAccount(AppleAccount account) {
		requireValid(account, "Cannot load app properties account - null value");
		String property = AppConfiguration.getInstance()
				.getProperty(accountKeyPrefix + account);
		if (property == null || property.isEmpty()) {
			_log.debug("Failed to load app property for account " + account
					+ "  refer as not free program");
			return false;
		}
		try {
			// For "FreeProvisioningProgram:true;ENCRIPT:abc", the first split keeps
			// "FreeProvisioningProgram:true" and the second yields "true". Any text other than
			// "true" (ignoring case) parses as false.
			return Boolean.parseBoolean(property.split(";")[0].split(":")[1]);
		} catch (Exception any) {
			_log.error("Failed to parse iSFreeProvisioningProgram for account "
					+ account + " will refer as not free program", any);
		}
		return false;
	}

	/**
	 * True only when exactly one account exists and its stored flag is free. Zero accounts or two
	 * or more give false.
	 */
	public boolean isSoleAccountFree() {
		List<AppleAccount> listAccounts = listAccounts();
		if (listAccounts.size() > 1) {
			_log.warn(
					"Apple Dev Accounts number is more that one, will refer all of them as not free program");
			return false;
		} else if (listAccounts.size() == 1) {
			return isFreeProvisioningAccount(listAccounts.get(0));
		}
		return false;
	}

	/** Whether an Apple developer account was added. */
	public boolean isConfigured() {
		return !listAccounts().isEmpty();
	}

	/** A free provisioning program can't hold a wildcard app ID. */
	public boolean isWildcardAllowed() {
		// With no accounts, isSoleAccountFree is false, so wildcards count as allowed.
		return !isSoleAccountFree();
	}

	/**
	 * Reads the second ";"-separated part of the stored property. For
	 * "FreeProvisioningProgram:false;ENCRIPT:abc", that part is "ENCRIPT:abc", and "abc" is passed
	 * to decrypt. Returns null when there is no property, no second part, or a parse or decrypt
	 * error.
	 */
	public String loadStoredPassword(AppleAccount account) {
		requireValid(account, "Cannot load app properties account - null value");
		String property = AppConfiguration.getInstance()
				.getProperty(accountKeyPrefix + account);
		if (property == null || property.isEmpty()) {
			_log.error("Failed to load app property for account " + account
					+ "  refer as not stored password");
			return null;
		}
		try {
			if (property.split(";").length > 1) {
				return decrypt(property.split(";")[1].split(":")[1]);
			}
			_log.debug("Loading app properties for account " + account
					+ " did not find stored password");
		} catch (Exception any) {
			_log.error("Failed to parse ENCRIPT for account " + account
					+ " will refer as not stored password", any);
		}
		return null;
	}

	/**
	 * Tries one CSR. If the service error has code 7460, handleCertificateConflict runs (it may
	 * revoke a certificate or throw) and the CSR is retried exactly once. A second 7460 becomes
	 * AccountNotAddedException; any other service error is rethrown unchanged.
	 */
	private Pair<ADPCertificate, PrivateKey> createCertificatePair(
			AppleCredentials handler, AppleDeveloperPortalClient client,
			ADPTeam team) {
		Pair<ADPCertificate, PrivateKey> certPair = null;
		try {
			certPair = createDevelopmentCertificate(client, team);
		} catch (AppleServiceException e) {
			_log.error("Initial CSR failed", e);
			if (e.hasError(7460)) {
				handleCertificateConflict(handler, client, team, e);
				try {
					certPair = createDevelopmentCertificate(client, team);
				} catch (AppleServiceException e2) {
					_log.error("Second try CSR failed", e2);
					if (e2.hasError(7460)) {
						throw new AccountNotAddedException(
								"Failed to Add account with appleId: "
										+ handler.getAppleId() + " and teamId: "
										+ handler.getTeamId()
										+ ". \nCould not create new iOS"
										+ " Development " + "Certificate, you"
										+ " already have Development" + " certificates(too many certificates)");
					} else {
						throw e2;
					}
				}
			} else
				throw e;
		}
		return certPair;
	}

	/**
	 * Only iOS teams are considered, and the team ID comparison ignores case. The first match
	 * wins; no match throws RuntimeException.
	 */
	private ADPTeam findTeamById(AppleCredentials handler, List<ADPTeam> listTeams) {
		ADPTeam ret = listTeams.stream()
				.filter(team -> team.memberships.stream()
						.anyMatch(m -> m.platform.equals("ios")))
				.filter(team -> team.teamId
						.equalsIgnoreCase(handler.getTeamId()))
				.findFirst()
				.orElseThrow(() -> new RuntimeException(
						"Failed to find corresponds teamId"));
		return ret;
	}

	/**
	 * Shared by addAccount, revokeCertificate and createWildcardProfile. Every one of them needs
	 * the handler, Apple ID, team ID and password.
	 */
	private void validateCredentials(AppleCredentials handler) {
		requireValid(handler, "Can't add account, handler is null");
		requireValid(handler.getAppleId(), "Can't add account, appleId is null");
		requireValid(handler.getTeamId(), "Can't add account, teamId is null");
		requireValid(handler.getPassword(),
				"Can't add account, password is null");
	}

	/**
	 * A new private key and CSR are generated on each call, and the key never leaves this process.
	 * The certificate is found by listing all development certificates after submission and
	 * matching the request's certificateId, so the listing must follow the submit.
	 */
	private Pair<ADPCertificate, PrivateKey> createDevelopmentCertificate(
			AppleDeveloperPortalClient client, ADPTeam team) {
		// The CSR subject is built from the team name, the fixed value "Automation", the current
		// team member's first name and "US".
		Pair<PrivateKey, PKCS10CertificationRequest> keyPair = SecurityUtils.newCertificateRequest(team.name, "Automation",
				team.currentTeamMember.firstName, "US");
		CertificateProvider p = client.getProvider(CertificateProvider.class);
		ADPCertificateRequest certificateRequest = p.submitDevelopmentCSR(
				keyPair.getValue());
		List<ADPCertificate> listAllDevelopmentCerts = p.listAllDevelopmentCerts();
		final ADPCertificate matchingCert = listAllDevelopmentCerts.stream()
				.filter(e -> certificateRequest.certificateId
						.equals(e.certificateId))
				.findFirst().orElse(null);
		// No listed certificate matched the submitted request, so there is nothing to pair with
		// the new private key.
		if (matchingCert == null)
			throw new AccountNotAddedException("Unable to find or generate matching "
					+ "certificate for this account.");

		// The pair is certificate first and private key second, as addAccount reads it with getKey
		// and getValue.
		return new Pair(matchingCert, keyPair.getKey());
	}

	private void ensureAccountAbsent(String appleId, String teamId)
			throws AccountNotAddedException {
		// isAvailable false means the Apple ID and team pair is already managed.
		if (!accountManager.isAvailable(appleId, teamId)) {
			throw new AccountNotAddedException("Account already exist");
		}
	}

	/**
	 * Runs between the two CSR attempts in createCertificatePair. If it returns normally, the
	 * caller retries the CSR.
	 */
	private void handleCertificateConflict(AppleCredentials handler,
			AppleDeveloperPortalClient client, ADPTeam team,
			AppleServiceException e) {
		CertificateProvider p = client.getProvider(CertificateProvider.class);
		List<ADPCertificate> listAllDevelopmentCerts = p
				.listAllDevelopmentCerts();
		// Looks for a certificate whose machineId equals this machine's UUID, ignoring case.
		final ADPCertificate currentMachineCert = listAllDevelopmentCerts
				.stream().filter(cert -> MachineProperties.getMachineUUID()
						.equalsIgnoreCase(cert.machineId))
				.findFirst().orElse(null);
		String freeAccountOrConflictMsg = null;
		AppleAccount certAccount = new AppleAccount(
				AccountId.of(handler.getAppleId(), team.teamId));
		CertificateInfo candidate = null;
		// The user is only involved in two cases: a certificate belongs to this machine, or the
		// team is on the free program. For a paid team with no certificate from this machine, the
		// message stays null, no prompt happens, and the caller simply retries.
		if (!listAllDevelopmentCerts.isEmpty()) {
			if (currentMachineCert != null) {
				candidate = new CertificateInfo(currentMachineCert);
				// For this machine's certificate, the portal's first service error text is shown
				// to the user.
				freeAccountOrConflictMsg = e.getServiceErrors().get(0)
						.getValue();
			} else if (client.getSelectedTeam().isFreeProvisioningProgram()) {
				// On a free team, the first listed certificate is offered for revocation, since
				// the message says another cannot be created without revoking.
				candidate = new CertificateInfo(
						listAllDevelopmentCerts.get(0));
				freeAccountOrConflictMsg = "Can't find the private key of "
						+ "certificate" + ":" + candidate
						+ ", the private key is on machine name: "
						+ candidate.getMachineName() + "and machine ID: "
						+ candidate.getMachineId()
						+ ", this is a free account and "
						+ "cannot create another certificate "
						+ "without revoking ";
			}

			// Without a prompter, nothing is asked and nothing is revoked, and the caller's retry
			// decides the outcome.
			if (prompter != null && freeAccountOrConflictMsg != null) {
				Pair<CertificateChoice, CertificateInfo> promptResult = prompter.promptCertificateChoice(certAccount,
						candidate, ProvisioningContext.NO_PRIVATE_KEY,
						freeAccountOrConflictMsg);
				if (promptResult.getKey() == CertificateChoice.CANCEL) {
					throw new AccountNotAddedDueCsrException("Cannot add account, Incompatible certificate and private key, chosen to cancel the process",candidate);
				} else if (promptResult.getKey() == CertificateChoice.REVOKE) {
					// Revoking the candidate frees room for the retry CSR in
					// createCertificatePair.
					p.revokeDevelopmentCert(candidate.getCertificate());
				} else if (promptResult.getKey() == CertificateChoice.P12) {
					throw new AccountNotAddedException("Currently not supported on getting p12 from the user");
				} else if (promptResult.getKey() == CertificateChoice.CREATE_NEW) {
					// CREATE_NEW cannot succeed on a free team, so it fails here. On a paid team
					// it only logs, and the retry goes ahead.
					if (client.getSelectedTeam()
							.isFreeProvisioningProgram()) {
						throw new AccountNotAddedException(
								"Failed to create certificate - Free account might have one certificate");
					} else {
						_log.info(freeAccountOrConflictMsg
								+ ", will submit csr.");
					}

				}
			}
		}
	}

	/**
	 * The account is looked up first because its string form is needed for both the registry key
	 * and the property key after the manager forgets it.
	 */
	public void removeAccount(String appleId, String teamId) {
		AppleAccount account = accountManager.findAccount(appleId, teamId);
		ClientRegistry.removeClient(account);
		accountManager.removeAccount(appleId, teamId);
		AppConfiguration.getInstance()
				.setProperty(accountKeyPrefix + account, null);
	}
	/**
	 * A reused client is renewed with the new password. A new client matches the team ID exactly,
	 * unlike findTeamById, which ignores case, and stores the selected team on the account.
	 */
	public void login(AppleAccount account, String pass) {
		requireValid(account, "Can't login to account, account is null");
		requireValid(pass,
				"Can't login to account " + account + " password is null");
		PortalClient portalClient = ClientRegistry.getClient(account);
		_log.info("Trying to login to account: " + account);
		// The old client is removed from the registry before renewing. An existing client is
		// renewed in place and registered again.
		ClientRegistry.removeClient(account);
		if (portalClient != null) {
			portalClient.renew(account.getAppleId(), pass);
			ClientRegistry.addClient(account, portalClient);
		} else {
			AppleDeveloperPortalClient client = AppleDeveloperPortalClient.create(
					account.getAppleId(),
					pass);
			List<ADPTeam> teams = client.getProvider(TeamProvider.class)
					.listTeams();
			ADPTeam selected = teams.stream()
					.filter(t -> t.memberships.stream()
							.anyMatch(m -> m.platform.equals("ios")))
					.filter(t -> t.teamId.equals(account.getTeamId()))
					.findFirst().orElseThrow(() -> new RuntimeException(
							"Failed to find corresponds teamId"));
			client.selectTeam(selected);
			account.setTeam(selected);
			ClientRegistry.addClient(account,
					new PortalClient(account, client));
		}
	}

	/**
	 * Login must succeed first, because storeAccount reads the team that login sets on the
	 * account. If login throws, nothing is stored.
	 */
	public void loginAndStore(AppleAccount account, String pass, boolean stored) {
		login(account, pass);
		storeAccount(account, pass, stored);
	}

	public List<AppleAccount> listAccounts() {
		return accountManager.getAccounts();
	}

	/** The first provisioning profile saved for the account, or null when it has none. */
	public File findProfile(AppleAccount account) {
		// listFiles returns null when the directory is missing or cannot be read, and the order of
		// the files it returns is not specified.
		File[] profiles = account.getProfilesDir().listFiles((dir, name) -> name.endsWith(".mobileprovision"));
		return profiles == null || profiles.length == 0 ? null : profiles[0];
	}
	/**
	 * A registry client counts as CONNECTED only if a live listTeams call succeeds. On success the
	 * account's team is refreshed from the client. Accounts with no client, or whose call throws,
	 * are NOT_CONNECTED.
	 */
	public List<Pair<AppleAccount, ConnectionState>> listAccountStatuses() {
		List<Pair<AppleAccount, ConnectionState>> statuses = new ArrayList<>();
		for (AppleAccount account : listAccounts()) {
			PortalClient portalClient = ClientRegistry.getClient(account);
			ConnectionState state = ConnectionState.NOT_CONNECTED;
			if (portalClient != null) {
				try {
					portalClient.listTeams();
					state = ConnectionState.CONNECTED;
					account.setTeam(portalClient.getSelectedTeam());
				} catch (Exception any) {
					_log.debug(portalClient.getAccount()
							+ " has no connected client");
				}
			}
			statuses.add(new Pair<>(account, state));
		}

		return statuses;
	}
	/**
	 * A missing registry client fails validation. On ClientNotConnected the user is asked for a
	 * password once. A null answer rethrows the original exception; otherwise the client is
	 * renewed and listDevices is retried. A second failure propagates.
	 */
	public List<DeviceInfo> listAccountDevices(AppleAccount account)
			throws ClientNotConnected {
		requireValid(account,
				"can't get list of the device associated to account, account is null");
		PortalClient portalClient = ClientRegistry.getClient(account);
		requireValid(portalClient, "Failed to get client for " + account + " client is null");
		List<ADPDevice> devices = null;
		try {
			devices = portalClient.listDevices();
		} catch (ClientNotConnected e) {
			String pwd = prompter.promptPassword(account,
					"client not connected");
			if (null == pwd)
				throw e;
			portalClient.renew(account.getAppleId(), pwd);
			devices = portalClient.listDevices();
		}
		ArrayList<DeviceInfo> list = new ArrayList<>();
		devices.stream().forEach(d -> list.add(new DeviceInfo(d)));
		return list;
	}

	public void removeClient(AppleAccount account) {
		requireValid(account, "can't remove client for account, account is null");
		ClientRegistry.removeClient(account);
	}

	public void logout(String id, String team, boolean dontForget) {
		// A fresh AppleAccount is built from the IDs, so the registry lookup and the property key
		// rely on its string form matching the stored account's.
		AppleAccount acc = new AppleAccount(AccountId.of(id, team));
		PortalClient portalClient = ClientRegistry.getClient(acc);
		// With a live team, the free flag comes from the team; otherwise the previously stored
		// flag is kept. Both paths pass storePsw false, so the stored encrypted password is
		// removed. The client is dropped afterwards.
		if (portalClient != null && portalClient.getSelectedTeam() != null) {
			acc.setTeam(portalClient.getSelectedTeam());
			storeAccount(acc, null, false);
		} else {
			storeAccountWithFreeFlag(acc, null, false,
					isFreeProvisioningAccount(acc));
		}
		removeClient(acc);
		_log.info("Logged out from account " + acc);
	}

	/**
	 * Returns null when signing fails. On ClientNotConnected it tries one recovery and a single
	 * retry. With no accounts, it prompts for credentials and adds an account. Otherwise it
	 * prompts for the first account's password and logs in. Recovery failures are logged, and the
	 * result stays null.
	 */
	public Artifact signApplication(final DeviceInfo handler,
			final String appId, Map<String, Object> arg1) {

		Artifact result = null;
		try {
			result = signWithAvailableClient(handler, appId, arg1);
		} catch (ClientNotConnected e) {

			String reasonMsg = null;
			// The size check is repeated in the else-if below, so exactly one branch runs.
			if (accountManager.getAccounts().size() == 0) {
				reasonMsg = "could not sign appId:" + appId + " for device: "
						+ handler
						+ " adding apple account might resolve the issue.";
				AppleCredentials creds = prompter.promptCredentials(reasonMsg);
				if (creds != null) {
					try {
						addAccount(creds);
						result = signWithAvailableClient(handler, appId,
								arg1);
					} catch (final AccountNotAddedException any) {
						_log.error(any);
					}
				}
			} else if (accountManager.getAccounts().size() > 0) {
				AppleAccount accountToLogin = accountManager.getAccounts()
						.get(0);
				reasonMsg = "For signing Apps for device: " + handler
						+ " with account :" + accountToLogin
						+ " password is required.";
				String pass = prompter.promptPassword(accountToLogin, reasonMsg);
				if (pass != null && !pass.isEmpty()) {
					try {
						login(accountToLogin, pass);
						result = signWithAvailableClient(handler, appId,
								arg1);
					} catch (AppleDeveloperPortalClientException any) {
						_log.error("Failed to login to account: "
								+ accountToLogin, any);
					}
				}
			}
		}
		return result;

	}

	/**
	 * Logs in anew on each call and wraps the client in a PortalClient that is not added to
	 * ClientRegistry. Team selection must happen before the free-program check, since the flag
	 * comes from the selected team.
	 */
	public ADPProfile createWildcardProfile(AppleCredentials handler,
			List<DeviceInfo> devices) {
		validateCredentials(handler);
		AppleDeveloperPortalClient newClient = AppleDeveloperPortalClient
				.create(handler.getAppleId(), handler.getPassword());
		List<ADPTeam> teams = newClient.getProvider(TeamProvider.class)
				.listTeams();
		ADPTeam selected = newClient.selectTeam(findTeamById(handler, teams));
		AppleAccount account = new AppleAccount(
				AccountId.of(handler.getAppleId(), handler.getTeamId()));
		PortalClient portalClient = new PortalClient(account, newClient);
		if (selected.isFreeProvisioningProgram()) {
			throw new RuntimeException(
					"Cannot add WildCard AppID to Free Provisioning Program");
		}

		ADPAppId addWildCardAppId = addWildcardAppId(account, portalClient);

		List<ADPDevice> fetchDevices = fetchDevices(account, portalClient);
		// Only devices not already on the account are added, and then the profile for the wildcard
		// app ID is downloaded.
		registerDevices(devices, account, portalClient, fetchDevices);
		ADPProfile downLoadProfile = downloadProfile(account, portalClient,
				addWildCardAppId);
		return downLoadProfile;
	}

	private ADPProfile downloadProfile(AppleAccount account,
			PortalClient portalClient, ADPAppId addWildCardAppId) {
		// Portal and connection errors become RuntimeException. The null-result RuntimeException
		// is not one of the caught types, so it propagates as thrown.
		ADPProfile downLoadProfile = null;
		try {
			downLoadProfile = portalClient.downloadProfile(addWildCardAppId);
			if (downLoadProfile == null)
				throw new RuntimeException(
						"Failed to downLoad profile for the account: "
								+ account);
			return downLoadProfile;
		} catch (AppleDeveloperPortalClientException | ClientNotConnected any) {
			_log.error("Failed to downLoad profile for the account: " + account,
					(Exception) any);
			throw new RuntimeException(
					"Failed to downLoad profile for the account: " + account);
		}
	}

	/**
	 * Returns the existing wildcard app ID or creates one. A null result and portal or connection
	 * errors both end in RuntimeException.
	 */
	private ADPAppId addWildcardAppId(AppleAccount account,
			PortalClient portalClient) {
		ADPAppId addWildCardAppId = null;
		try {
			addWildCardAppId = portalClient.getOrAddWildCardAppId();
			if (addWildCardAppId == null) {
				throw new RuntimeException(
						"Failed to add WildCard AppID to " + account);
			}
			return addWildCardAppId;
		} catch (AppleDeveloperPortalClientException | ClientNotConnected any) {
			_log.error("Failed to add WildCard AppID to " + account, any);
			throw new RuntimeException(
					"Failed to add WildCard AppID to " + account);
		}
	}

	/**
	 * Fails with RuntimeException rather than returning null, so registerDevices always gets a
	 * list.
	 */
	private List<ADPDevice> fetchDevices(AppleAccount account,
			PortalClient portalClient) {
		List<ADPDevice> fetchDevices = null;
		try {

			fetchDevices = portalClient.listDevices();
			if (fetchDevices == null) {
				throw new RuntimeException(
						"Failed to get list device from account " + account);
			}
		} catch (AppleDeveloperPortalClientException | ClientNotConnected any) {
			_log.error("Failed to get list device from account " + account,
					(Exception) any);
			throw new RuntimeException(
					"Failed to get list device from account " + account);
		}
		return fetchDevices;
	}

	/**
	 * A device counts as present when a portal device's deviceNumber equals its UDID, ignoring
	 * case. found stays true only for devices with no match, and those are added. Example: devices
	 * A and B with only "a" on the portal adds B only.
	 */
	private void registerDevices(List<DeviceInfo> devices,
			AppleAccount account, PortalClient portalClient,
			List<ADPDevice> fetchDevices) {
		List<ADPDevice> devicesToNotOmit = new ArrayList<>();
		List<DeviceInfo> devicesToNotSkip = new ArrayList<>();
		for (DeviceInfo curr : devices) {
			boolean found = true;
			for (ADPDevice nextDev : fetchDevices) {
				if ((nextDev.deviceNumber.equalsIgnoreCase(curr.getUdid()))) {
					devicesToNotOmit.add(nextDev);
					found = false;
					break;
				}
			}
			if (found) {
				devicesToNotSkip.add(curr);
			}
		}
		// When every requested device is already registered, none is added and profile creation
		// continues. An empty device list skips this branch and adds nothing.
		if (!devices.isEmpty() && devicesToNotSkip.isEmpty()) {
			_log.error(" The devices already found at the account" + account
					+ " creating provisioning profile without adding devices");
		} else {
			for (DeviceInfo device : devicesToNotSkip) {
				// A failure for one device is logged and the rest are still attempted.
				try {
					portalClient.addDevice(device, prompter);
					_log.debug("Added device: " + device + " to account "
							+ account);
				} catch (AppleDeveloperPortalClientException | ClientNotConnected any) {
					_log.error("Failed to add device: " + device + " to "
							+ account, any);
				}
			}
		}
	}

	/**
	 * Clients are tried in the order compareClients gives. The first one that obtains an app ID,
	 * adds the device and downloads a profile wins. Portal and connection failures move on to the
	 * next client, and if all fail the result is null.
	 */
	private Artifact signWithAvailableClient(DeviceInfo handler, String appId,
			Map<String, Object> arg1) {
		// size is taken before the sorted copy is built. If the registry shrinks in between, a
		// missing index raises ClientNotConnected.
		final int size = ClientRegistry.listClients().size();
		if (size == 0)
			throw new ClientNotConnected(
					"no client is connected, pleas login or add account apple developer account");
		ADPProfile profile = null;
		PortalClient portalClient = null;
		List<PortalClient> clients = ClientRegistry.listClients().stream()
				.sorted((one, other) -> one.compareClients(one, other)).collect(Collectors.toList());
		for (int i = 0; i < size; i++) {
			PortalClient client = i < clients.size() ? clients.get(i) : null;
			if (client == null) {
				throw new ClientNotConnected(
						"no client is connected, pleas login or add account apple developer account");
			}
			try {
				ADPAppId obtainAppId = obtainAppId(appId, client);
				client.addDevice(handler, prompter);
				profile = client.downloadProfile(obtainAppId);
				portalClient = client;
				break;
			} catch (AppleDeveloperPortalClientException | ClientNotConnected any) {
				String message = "Got Exceptio while creating profile";
				if (i + 1 < size) {
					message += ", trying with another client";
				}
				_log.warn(message, any);
			}
		}
		return buildSigningResult(profile, portalClient);
	}

	/**
	 * Pairs the winning client's account P12 file and password with the profile bytes. Returns
	 * null when no client succeeded.
	 */
	private Artifact buildSigningResult(ADPProfile profile, PortalClient portalClient) {
		Artifact result;
		if (portalClient != null && profile != null) {
			byte[] profileBinary = profile.encodedProfile;
			File p12File = portalClient.getAccount().getP12File();
			String password = portalClient.getAccount().getP12Pwd();
			result = new PortalFile(this, p12File, password,
					profileBinary);
		} else
			result = null;
		return result;
	}

	/**
	 * Tries three steps in order: the wildcard app ID, then an explicit app ID for appId, then one
	 * for bundleIdFor(appId). Only the last step's exception propagates.
	 */
	private ADPAppId obtainAppId(String appId, PortalClient client) {
		ADPAppId returnAppId = null;
		try {
			returnAppId = client.getOrAddWildCardAppId();
		} catch (Exception wild) {
			try {
				_log.error("Failed to create wildcard appId", wild);
				returnAppId = client.getOrAddAppId(appId);
			} catch (Exception e2) {
				_log.error("Failed to create appId: " + appId, e2);
				appId = client.bundleIdFor(appId);
				_log.info("Trying to create appId " + appId);
				returnAppId = client.getOrAddAppId(appId);
			}
		}
		return returnAppId;
	}
}
