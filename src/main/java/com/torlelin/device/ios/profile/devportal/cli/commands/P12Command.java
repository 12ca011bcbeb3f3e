/*
 * Exports a signing certificate as a p12 file for one developer team. The Apple ID and password
 * come from flags or a console prompt. The team ID and p12 password are required flags. act wraps
 * all four values in an AppleCredentials, calls AppleDevPortalService.addAccount and prints the
 * p12 path of the returned account. parseParamas must run before act, because only it prompts for
 * a missing Apple ID or password.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.beust.jcommander.Parameter;
import com.torlelin.device.ios.profile.devportal.AppleDevPortalService;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;
import com.torlelin.device.ios.profile.devportal.api.AppleCredentials;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

public class P12Command extends Command {
    private static Logger _log = Logger.getLogger(P12Command.class);

    @Parameter(names = "-appleId", description = "Apple ID", required = false)
    public String appleId;
    @Parameter(names = "-password", description = "Password", required = false)
    public String passwordForAppleId;
    @Parameter(names = "-teamId", description = "Team ID", required = true)
    public String teamId;
    @Parameter(names = "-p12Pwd", description = "p12 password", required = true)
    public String p12Pwd;

    @Override
    public void act() {
        // The anonymous credentials read the command's fields when they are called, so values
        // filled in by the console prompts are the ones used.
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
                return p12Pwd;
            }

            @Override
            public String getTeamId() {
                return teamId;
            }
        };

        AppleDevPortalService service = new AppleDevPortalService(null);
        // The account returned by addAccount is used only to report where its p12 file is.
        AppleAccount account = service.addAccount(credentials);
        System.out.println("Path to p12: " + account.getP12File());

    }

    @Override
    public String getFailureString() {
        return "Failed to create p12 from developer teamId: " + teamId;
    }

    @Override
    public String getOperationString() {
        return "Creating p12 from developer teamId: " + teamId;
    }

    @Override
    public void parseParamas() {
        // Binds this command's flags by registering it under the CREATE_P12 name before parsing.
        commander.addCommand(COMMANDS.CREATE_P12.toString(), this);
        commander.parse(getArgs());

        // Unlike teamId and p12Pwd, the Apple ID and password are optional flags, and an empty
        // value triggers an interactive prompt.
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
        validateNullOrEmpty(teamId, "Team Id is empty");
        validateNullOrEmpty(p12Pwd, "Password for p12 is empty");
    }

    public static void printHelp() {
        System.out.println();
        Options options = new Options();
        // The static OptionBuilder calls before each create configure that option: teamId and
        // p12Pwd take an argument, and v is a plain switch.
        OptionBuilder.withDescription("TeamId");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("teamId");
        options.addOption(OptionBuilder.create("teamId"));
        OptionBuilder.withDescription("Password for saving the p12 file");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("p12Pwd");
        options.addOption(OptionBuilder.create("p12Pwd"));
        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        int maxWidth = 100;
        formatter.setWidth(maxWidth);
        String commandLine = COMMANDS.CREATE_P12 + " -teamId <team id> -p12Pwd <p12 password> [-verbose]";
        String header = "Creating p12 from developer team";
        String footer = "";
        formatter.printHelp(commandLine, header, options, footer);
    }
}
