/*
 * Serializable rule pairing a text pattern and a match type, which BlockInstractions tests against
 * an app bundle id, with an action that AppBlockManager carries out on a match.
 */
package com.torlelin.device.block;

import java.io.Serializable;

public class ActivityBlock implements Serializable {
	
	/**
	 * BlockInstractions compares these case-insensitively, and any other value, including
	 * NOT_SUPPORTED_TYPE, never matches.
	 */
	public static final String EXACT_TYPE = "exact";
	public static final String PARTIAL_TYPE = "partial";
	public static final String REGEX_TYPE = "regex";
	public static final String NOT_SUPPORTED_TYPE = "not_supported";
	
	/**
	 * Only KILL_ACTION is acted on by AppBlockManager; any other action is logged as unsupported
	 * and nothing is done.
	 */
	public static final String KILL_ACTION = "kill";
	public static final String NOTIFY_ACTION = "notify";
	public static final String HOME_ACTION = "home";
	public static final String NOT_SUPPORTED_ACTION = "not_supported";
	
	
	private String activityText =  null;
	private String matchType = null;
	private String action = null;
	
	public String getActivityText() {
		return activityText;
	}
	
	public void setActivityText(String activityText) {
		this.activityText = activityText;
	}
	
	public String getMatchType() {
		return matchType;
	}
	
	public void setMatchType(String matchType) {
		this.matchType = matchType;
	}
	
	public String getAction() {
		return action;
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
}
