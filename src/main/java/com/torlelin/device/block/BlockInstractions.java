/*
 * Holds a device's ordered ActivityBlock rules and returns the first one whose text matches a
 * given app bundle id.
 */
package com.torlelin.device.block;

import java.io.Serializable;
import java.util.regex.Pattern;

public class BlockInstractions  implements Serializable {
	
	private ActivityBlock[] activities = null;
	
	public ActivityBlock[] getActivities() {
		return activities;
	}
	
	public void setActivities(ActivityBlock[] activities) {
		this.activities = activities;
	}
	
	/**
	 * Rules are checked in array order and the first match wins; rules with a null text or match
	 * type are skipped.
	 */
	public ActivityBlock findActivityBlock(String bundleId) {		
		if(getActivities() == null || getActivities().length ==0)
			return null;
	
		for (ActivityBlock activityBlock : activities) {
			String activityText = activityBlock.getActivityText();
			if(activityText == null)
				continue;
			String matchType = activityBlock.getMatchType();
			if(matchType == null)
				continue;
			
			// Exact and partial matching ignore case, so text "mail" partially matches
			// "com.Mail.app". Regex matching is case-sensitive and uses find, so it matches
			// anywhere unless anchored.
			if(matchType.equalsIgnoreCase(ActivityBlock.EXACT_TYPE)) {
				if(bundleId.equalsIgnoreCase(activityBlock.getActivityText())) {
					return activityBlock;
				}
			} else if(matchType.equalsIgnoreCase(ActivityBlock.PARTIAL_TYPE)) {
				if(bundleId.toLowerCase().contains(activityBlock.getActivityText().toLowerCase())) {
					return activityBlock;
				}
			} else if(matchType.equalsIgnoreCase(ActivityBlock.REGEX_TYPE)) {
				// The pattern is compiled on every call, and an invalid regex throws
				// PatternSyntaxException out of the lookup.
				if(Pattern.compile(activityBlock.getActivityText()).matcher(bundleId).find()){
					return activityBlock;
				}
			}
		}		
		
		return null;
	}

}
