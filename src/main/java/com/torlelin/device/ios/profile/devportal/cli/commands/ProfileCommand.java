/*
 * Creates a wildcard provisioning profile for a developer team and saves it to disk. Devices
 * listed in a file are passed along with it. parseParamas binds the flags and prompts for a
 * missing Apple ID or password. validateParamas checks them all and resolves the devices path to a
 * File. act reads that file, asks AppleDevPortalService.createWildcardProfile for the profile,
 * then writes the encoded profile as <UUID>.mobileprovision through an AppleAccount keyed by Apple
 * ID and team ID. act depends on devicesListFile, which only validateParamas sets, so validation
 * has to precede it.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.beust.jcommander.Parameter;
import com.torlelin.device.ios.profile.devportal.AppleDevPortalService;
import com.torlelin.device.ios.profile.devportal.accounts.AccountId;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.accounts.model.DeviceInfo;
import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;
import com.torlelin.device.ios.profile.devportal.api.AppleCredentials;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.List;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import xign.client.entity.profile.ADPProfile;

public class ProfileCommand extends Command {
    private static Logger _log = Logger.getLogger(ProfileCommand.class);

    @Parameter(names = "-appleId", description = "Apple ID", required = false)
    public String appleId;
    @Parameter(names = "-password", description = "Password", required = false)
    public String passwordForAppleId;
    @Parameter(names = "-teamId", description = "Team ID", required = true)
    public String teamId;
    @Parameter(names = "-devicesPath", description = "path to devices file", required = true)
    public String pathToDevices;


    /**
     * Stays null until validateParamas confirms that the path exists; act reads the devices from
     * this file.
     */
    private File devicesListFile = null;

    @Override
    public void act() {
        AppleCredentials credentials = new AppleCredentials() {
            @Override
            public String getPassword() {
                return passwordForAppleId;
            }

            @Override
            public String getAppleId() {
                return appleId;
            }

            @Override
            public String getP12Pwd() {
                // This command has no p12 password, so the credentials report null for it.
                return null;
            }

            @Override
            public String getTeamId() {
                return teamId;
            }
        };
        AppleDevPortalService service = new AppleDevPortalService(null);
        List<DeviceInfo> deviceInfoList = CliUtils.readDevices(this.devicesListFile);
        // A null or empty device list does not stop the command; it is passed as is to
        // createWildcardProfile.
        if (deviceInfoList == null || deviceInfoList.isEmpty()) {
            System.out.println("devices file is empty, creating provisioning profile without adding devices");
        }
        ADPProfile profile = service.createWildcardProfile(credentials, deviceInfoList);
        // The account is built here only as the place to save the profile, identified by the same
        // Apple ID and team ID used for the request.
        AppleAccount account = new AppleAccount(AccountId.of(credentials.getAppleId(), credentials.getTeamId()));

        // The file name comes from the profile UUID, e.g. a UUID of "abc" is saved as
        // "abc.mobileprovision".
        File profileFile = account.saveProfile(profile.encodedProfile, profile.UUID + ".mobileprovision");
        System.out.println("Path to profile with uuid: " + profile.UUID + " is: " + profileFile);

    }

    @Override
    public String getFailureString() {
        return "Failed to create provisioning profile from developer teamId: " + teamId;
    }

    @Override
    public String getOperationString() {
        return "Creating provisioning profile from developer teamId: " + teamId;
    }

    @Override
    public void parseParamas() {
        // Binds this command's flags by registering it under the PROFILE name before parsing.
        commander.addCommand(COMMANDS.PROFILE.toString(), this);
        commander.parse(getArgs());

        if (appleId == null || appleId.isEmpty()) {
            System.out.println(ListTeamsCommand.APPLE_ID + ":");
            appleId = CliUtils.readAppleIdFromConsole();
            validateNullOrEmpty(appleId, ListTeamsCommand.APPLE_ID + " is empty");
        }
        if (passwordForAppleId == null || passwordForAppleId.isEmpty()) {
            System.out.println("Password:");
            // The typed char array becomes a String; an empty answer fails immediately.
            passwordForAppleId = String.valueOf(CliUtils.readPasswordFromConsole());
            validateNullOrEmpty(passwordForAppleId, "Password is empty");
        }

    }

    @Override
    public void validateParamas() {
        validateNullOrEmpty(appleId, "Apple ID is empty");
        validateNullOrEmpty(passwordForAppleId, "Password is empty");

        validateNullOrEmpty(teamId, "Team Id is empty");

        validateNullOrEmpty(pathToDevices, "Path to devices list is empty");
        // Converts the path into the File that act later reads. This is a side effect of
        // validation, not just a check.
        devicesListFile = new File(pathToDevices);
        if (!devicesListFile.exists()) {
            // InvalidParameterException is an unchecked IllegalArgumentException subclass, so it
            // needs no throws clause.
            throw new InvalidParameterException("Devices list file is not exist");
        }
    }

    public static void printHelp() {
        System.out.println();
        Options options = new Options();
        OptionBuilder.withDescription("TeamId");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("teamId");
        options.addOption(OptionBuilder.create("teamId"));
        // The help text documents the devices file format as one udid,deviceName entry per device.
        OptionBuilder.withDescription("Path to details of devices to be added to profile " +
                "(the format is udid,deviceName)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("devicesPath");
        options.addOption(OptionBuilder.create("devicesPath"));
        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        // Wider than the other commands' help (150 columns) so the longer devicesPath description
        // fits.
        int maxWidth = 150;
        formatter.setWidth(maxWidth);
        String commandLine = COMMANDS.PROFILE + " -teamId <team id> -devicesPath <path to devices file> [-verbose]";
        String header = "Creating provisioning profile from developer team";
        String footer = "";
        formatter.printHelp(commandLine, header, options, footer);
    }
}
