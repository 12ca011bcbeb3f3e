/*
 * Immutable pair of Apple ID and team ID. Their colon-joined string is the lookup key for the
 * account registry and the alias used in stored keystores.
 */
package com.torlelin.device.ios.profile.devportal.accounts;

import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;

import org.apache.log4j.Logger;

public class AccountId {
    private static Logger _log = Logger.getLogger(AccountId.class);
    public static final String APPLE_ID = "AppleId";
    public static final String teamIdLabel = "teamId";


    private final String appleId;
    private final String teamId;

    public static AccountId of(String appleId, String teamId) {
        CliUtils.requireValid(teamId, APPLE_ID + " is null");
        CliUtils.requireValid(teamId, teamIdLabel + " is null");
        return new AccountId(appleId, teamId);
    }

    private AccountId(String appleId, String teamId) {
        this.appleId = appleId;
        this.teamId = teamId;
    }


    public String getAppleId() {
        return appleId;
    }

    public String getTeamId() {
        return teamId;
    }

    @Override
    public String toString()
    {
        return toKey();
    }

    /**
     * AccountId does not override equals or hashCode, so ids are compared through this string. For
     * example, appleId u and teamId T1 give "u:T1".
     */
    public String toKey() {
        return appleId + ":" + teamId;
    }
}
