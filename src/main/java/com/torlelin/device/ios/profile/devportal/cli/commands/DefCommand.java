/*
 * Command that builds a .def bundle for an Apple ID: it signs in to the developer portal, picks a
 * developer team, makes sure a p12 signing certificate exists for that team, creates a wildcard
 * provisioning profile holding the devices from a file, and packs profile and p12 into a
 * timestamped file in the account's directory. A missing Apple ID or password is prompted for on
 * the console while parsing. The teamId field is filled in by prepareP12IfNeeded and read
 * afterwards by act, so that step must come before the account lookup.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.beust.jcommander.Parameter;
import com.torlelin.device.instrumentation.ios.ProvisioningBundleCreator;
import com.torlelin.device.ios.profile.devportal.AppleDevPortalService;
import com.torlelin.device.ios.profile.devportal.credentials.DevPortalCredentials;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccountManager;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.accounts.model.DeviceInfo;
import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;
import com.torlelin.utils.TempFileManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import xign.client.entity.profile.ADPProfile;
import xign.client.entity.team.ADPTeam;

public class DefCommand extends Command {

	private static Logger _log = Logger.getLogger(DefCommand.class);
	
	@Parameter(names="-appleId", description="Apple ID", required=false)
	public String appleId;

	@Parameter(names="-password", description="Password", required=false)
	public String passwordForAppleId;

	@Parameter(names="-teamId", description="Team ID", required=false)
	public String teamId;

	@Parameter(names="-devicesPath", description="path to devices file", required=true)
	public String pathToDevices;
	
	@Parameter(names="-p12Pwd", description="p12 password", required=true)
	public String p12Pwd;
	
	private File devicesListFile = null;
	
	@Override
	@SneakyThrows
	public void act() {
	
		DevPortalCredentials credentials = new DefCredentials(this);

		AppleDevPortalService service = new AppleDevPortalService(null);

		// An empty or null team list stops the command before any account or file work.
		List<ADPTeam> teams = service.listIosTeams(credentials.getAppleId(), credentials.getPassword(), true);
		
		if (teams == null || teams.isEmpty()) {
			throw new RuntimeException("No Developer Team for AppleId: " + appleId);
		}
		
		
		if (teams.size() > 1) {
			inforTheUserForChosenTeam(service, teams); 
		} 
		
		//find or create p12 for the developer team
		prepareP12IfNeeded(credentials, service, teams);

		// teamId is set by now, either from -teamId or by prepareP12IfNeeded.
		AppleAccount account = AppleAccountManager.getAccount(appleId, teamId);

		List<DeviceInfo> devices = CliUtils.readDevices(devicesListFile);
			
		// An empty devices file makes readDevices return null; the profile is still created with
		// whatever list came back.
		if (devices == null || devices.isEmpty()) {
			System.out.println("devices file is empty, creating provisioning profile without adding devices");
		}
			
		ADPProfile profile = service.createWildcardProfile(credentials, devices);
		
		File tempDir = TempFileManager.getInstance().newTempDirectory();
		// The profile bytes are written to a temporary .mobileprovision named by its UUID, since
		// createBundle takes file inputs.
		File profileFile = new File(tempDir, profile.UUID + ".mobileprovision");
		FileUtils.copyInputStreamToFile(new ByteArrayInputStream(profile.encodedProfile), profileFile);
		
		// Naming the bundle by the current time in milliseconds keeps repeated runs from
		// overwriting earlier bundles in the account directory.
		File defFile = new File(account.getDefaultDir(), System.currentTimeMillis()+".def");
		ProvisioningBundleCreator.createBundle(profileFile, account.getP12File(), p12Pwd, defFile);
		
		if (!defFile.exists()) {
			throw new RuntimeException("Failed to create def file for: " + account);
		} else {
			System.out.println("Created def file at: " + defFile);
		}
		
		// Cleanup failures are only logged, so a leftover temporary directory does not fail a run
		// that already produced the bundle.
		try {
			FileUtils.forceDelete(tempDir);
		} catch (Exception e) {
			_log.error("Failed to clean: " + tempDir);
		}
		
	}
	

	/**
	 * Only prints the teams and which selection rule applies; it selects nothing itself.
	 */
	private void inforTheUserForChosenTeam(AppleDevPortalService service, List<ADPTeam> teams) {
		
		System.out.println("For the AppleId : " + appleId + " there are more than 1 developer team");
		
		System.out.println("Teams List:");
		ListTeamsCommand.printLisTeams(teams);
		
		List<AppleAccount> accounts = service.listAccounts();

		if (accounts.size() > 1) {
			System.out.println("The CLI will choose the developer team to create DEF according to corresponding p12 password");
		} else {
			System.out.println("The CLI will choose the developer team to create DEF, for specify Team ID use the option -teamId");
		}

		
	}


	/**
	 * With -teamId, only that stored account is considered, or none if it is not stored; otherwise
	 * every account the service lists is. If no account has a valid certificate for a listed team,
	 * an unset teamId falls back to the first listed team and addAccount creates a new account and
	 * p12 from the credentials; otherwise an unset teamId takes the matched team's id.
	 */
	private void prepareP12IfNeeded(DevPortalCredentials credentials, AppleDevPortalService service, List<ADPTeam> teams) {
		
		List<AppleAccount> accounts = null;
		
		if (teamId != null) {
			AppleAccount account = AppleAccountManager.getAccount(appleId, teamId);
			accounts = new ArrayList<>();
			if (account != null) {
				accounts.add(account);
			}
		} else	{
			accounts = service.listAccounts(); 
		}
		
		
		ADPTeam chosenTeam = chooseTeam(teams, accounts);
		
		if (chosenTeam == null) {
			if (teamId == null) {
				teamId = teams.get(0).teamId;
				System.out.println("The chosen developer team for the AppleId:" + appleId + "is the team with TeamId: " + teamId);
			}
			AppleAccount account = service.addAccount(credentials);
			System.out.println("Created p12 file, pleas keep the password for future uses, the Path for the p12: " + account.getP12File());
		} else {
			if (teamId == null) {
				teamId = chosenTeam.teamId;
			}
			// This holds whenever the method is called from act, which rejects an empty team list.
			if (teams.size() > 0) {
				System.out.println("The chosen developer team for the AppleId:" + appleId + "is the team with TeamId: " + teamId);
			}
		}
	
	}

	/**
	 * Returns the first team, in account order then team order, whose id matches an account's team
	 * id ignoring case and whose account holds a valid certificate under -p12Pwd, or null.
	 * Example: account team abc12 matches portal team ABC12; if its certificate is not valid the
	 * search continues. Each matching account keeps the p12 password set on it here.
	 */
	private ADPTeam chooseTeam(List<ADPTeam> teams, List<AppleAccount> accounts) {
		for (AppleAccount acount : accounts) {
			//iter all teams and find one that has matching p12 certificate
			for (ADPTeam team : teams) {
				if (acount.getTeamId().equalsIgnoreCase(team.teamId)) {
					//found matching account so it is good enough to check if there is already proper certificate
					acount.setP12Pwd(p12Pwd);
					if (acount.hasValidCertificate()) {
						return team;
					}
				}
			}
		}
		return null;
	}

	@Override
	public String getFailureString() {
		return "Failed to create Def file";
	}

	@Override
	public String getOperationString() {
		return "Creating Def file";
	}

	@Override
	public void parseParamas() {
		// Registering under the DEF name lets JCommander consume args[0], the command name, and
		// fill the annotated fields, including -v and -timeout from Command.
		commander.addCommand(COMMANDS.DEF.toString(), this);
		commander.parse(getArgs());
		
		if (appleId == null || appleId.isEmpty()) {
			System.out.println("Apple ID:");
			// The console prompt runs only when no value was passed; without an interactive
			// console the read helpers throw.
			appleId = CliUtils.readAppleIdFromConsole();
			validateNullOrEmpty(appleId, "Apple ID is empty");
		}
		if (passwordForAppleId == null || passwordForAppleId.isEmpty()) {
			System.out.println("Password:");
			passwordForAppleId = String.valueOf(CliUtils.readPasswordFromConsole());
			validateNullOrEmpty(passwordForAppleId, "Password is empty");
		}
		
	}

	@Override
	public void validateParamas() {
		validateNullOrEmpty(appleId, "Apple Id is empty");
		validateNullOrEmpty(passwordForAppleId, "Password for Apple Id is empty");
		validateNullOrEmpty(p12Pwd, "Password for p12 is empty");
		validateNullOrEmpty(pathToDevices, "Path to devices list is empty");
		
		// The existence check makes a wrong path fail as a parameter error before any network
		// call; act later reads the devices from this file.
		devicesListFile = new File(pathToDevices);
		if (!devicesListFile.exists()) {
			throw new InvalidParameterException("Devices list file is not exist");
		}

	}
	
	public static void printHelp() {
		System.out.println();
		Options options = new Options();

		// OptionBuilder keeps its settings in static state until create, so each option's calls
		// must stay grouped before its own create call.
		OptionBuilder.withDescription("Path to details of devices to be added to profile (the format is udid,deviceName)");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("devicesPath");
		Option devicesPath = OptionBuilder.create("devicesPath");
		options.addOption(devicesPath);

		OptionBuilder.withDescription("Password for saving the p12 file");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("p12Pwd");
		Option p12Pwd = OptionBuilder.create("p12Pwd");
		options.addOption(p12Pwd);
		
		OptionBuilder.withDescription("TeamId");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("teamId");
		Option teamId = OptionBuilder.create("teamId");
		options.addOption(teamId);
		
		OptionBuilder.withDescription("Verbose");
		Option v = OptionBuilder.create("v");
		options.addOption(v);
		
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(150);
		formatter.printHelp(COMMANDS.DEF + " -devicesPath <path to devices file> -p12Pwd <p12 password> [-teamId <team id>] [-verbose]", "Creating def file from developer team", options, "");
	}

}
