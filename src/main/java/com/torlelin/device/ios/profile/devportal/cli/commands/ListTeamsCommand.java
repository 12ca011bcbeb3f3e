/*
 * Lists the iOS developer teams an Apple ID belongs to. parseParamas binds the command-line flags
 * into the public fields and prompts on the console for a missing Apple ID or password, and
 * validateParamas checks the two again. act passes them to AppleDevPortalService.listIosTeams.
 * With -json, each team is printed through its own toString; otherwise the teams are printed as a
 * numbered, tab-separated table whose name column is sized to the longest team name.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.beust.jcommander.Parameter;
import com.torlelin.device.ios.profile.devportal.AppleDevPortalService;
import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;

import java.util.List;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import xign.client.entity.team.ADPTeam;

public class ListTeamsCommand extends Command {
    private static Logger _log = Logger.getLogger(ListTeamsCommand.class);

    @Parameter(names = "-appleId", description = "Apple ID", required = false)
    public String appleId;
    @Parameter(names = "-password", description = "Password", required = false)
    public String password;
    @Parameter(names = "-filterFreeProgram", description = "Filter Free Provisioning Program", required = false)
    public boolean filterByFreeProvisioningProgram = true;
    @Parameter(names = "-json", description = "Print as json format", required = false)
    public boolean json = false;

    /**
     * Shared label used in prompts and error messages here and in P12Command and ProfileCommand.
     */
    public static final String APPLE_ID = "Apple ID";

    @Override
    public void act() {
        AppleDevPortalService service = new AppleDevPortalService(null);
        List<ADPTeam> teams = service.listIosTeams(appleId, password, filterByFreeProvisioningProgram);
        // An empty result still succeeds; it only prints a message naming the Apple ID.
        if (teams.isEmpty()) {
            System.out.println("No Teams for AppleId: " + appleId);
        } else {
            System.out.println("Teams List:");
            if (json) {
                // Whether this output is JSON depends entirely on ADPTeam.toString.
                teams.stream().forEach(team -> System.out.println(team));
            } else {
                printLisTeams(teams);
            }
        }
    }

    @Override
    public String getFailureString() {
        return "Failed to get teams list for " + appleId;
    }

    @Override
    public String getOperationString() {
        return "Getting developer teams list for: " + appleId;
    }

    @Override
    public void parseParamas() {
        // Registering this object under the LIST_Teams name before parsing is what binds the
        // @Parameter fields of this command to the parsed arguments.
        commander.addCommand(COMMANDS.LIST_Teams.toString(), this);
        commander.parse(getArgs());

        // A missing or empty flag falls back to a console prompt, and an empty answer fails at
        // once through validateNullOrEmpty.
        if (appleId == null || appleId.isEmpty()) {
            System.out.println(APPLE_ID + ":");
            appleId = CliUtils.readAppleIdFromConsole();
            validateNullOrEmpty(appleId, APPLE_ID + " is empty");
        }
        if (password == null || password.isEmpty()) {
            System.out.println("Password:");
            // String.valueOf on the char array turns the typed characters into a String.
            password = String.valueOf(CliUtils.readPasswordFromConsole());
            validateNullOrEmpty(password, "Password is empty");
        }

    }

    @Override
    public void validateParamas() {
        validateNullOrEmpty(appleId, APPLE_ID + " is empty");
        validateNullOrEmpty(password, "Password is empty");
    }

    /**
     * Columns are "#", the team name padded to maxTeamName, the team ID padded to 12 and the
     * program name padded to 36, each followed by a tab. The builder is returned, and println
     * prints its toString.
     */
    private static StringBuilder createHeaderString(int maxTeamName) {
        StringBuilder headerStringBuilder = new StringBuilder();
        headerStringBuilder.append("#");
        headerStringBuilder.append("\t");
        headerStringBuilder.append(CliUtils.padRight("- Team Name -", maxTeamName));
        headerStringBuilder.append("\t");
        headerStringBuilder.append(CliUtils.padRight("- Team ID -", 12));
        headerStringBuilder.append("\t");
        headerStringBuilder.append(CliUtils.padRight("- Program Name -", 36));
        headerStringBuilder.append("\t");
        return headerStringBuilder;
    }

    private static String teamToString(ADPTeam team, int maxTeamName) {
        StringBuilder headerStringBuilder = new StringBuilder();
        headerStringBuilder.append(CliUtils.padRight(team.name, maxTeamName));
        headerStringBuilder.append("\t");
        headerStringBuilder.append(CliUtils.padRight(team.teamId, 12));
        headerStringBuilder.append("\t");
        // The program column shows the name of the membership chosen by bestMembership.
        headerStringBuilder.append(CliUtils.padRight(team.bestMembership().name.toString(), 36));
        headerStringBuilder.append("\t");

        return headerStringBuilder.toString();

    }

    /**
     * The name column is as wide as the longest team name plus 2, capped at 128. For example,
     * names "Alpha" (5) and "My Company Team" (15) give a width of 17. Rows are numbered from 1 in
     * list order.
     */
    public static void printLisTeams(List<ADPTeam> teams) {
        int maxTeamName = 0;

        for (ADPTeam team : teams) {
            maxTeamName = Math.max(maxTeamName, team.name.length() + 2);
        }
        maxTeamName = Math.min(maxTeamName, 128);
        System.out.println(createHeaderString(maxTeamName));
        int teamIndex = 1;
        for (ADPTeam team : teams) {
            System.out.println(teamIndex++ + "\t" + teamToString(team, maxTeamName));
        }
    }

    public static void printHelp() {
        System.out.println();
        Options options = new Options();
        // OptionBuilder keeps static builder state, so each withDescription call applies to the
        // option made by the next create call.
        OptionBuilder.withDescription("Json format");
        options.addOption(OptionBuilder.create("json"));
        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));
        HelpFormatter formatter = new HelpFormatter();
        int maxWidth = 100;
        formatter.setWidth(maxWidth);
        // The usage line shows -verbose, while the option registered above is named "v".
        String commandLine = COMMANDS.LIST_Teams + " [-json]  [-verbose]";
        String header = "Get developer teams list for " + APPLE_ID;
        String footer = "";
        formatter.printHelp(commandLine, header, options, footer);
    }
}
