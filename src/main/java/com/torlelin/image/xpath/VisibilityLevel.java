/*
 * Parses a visibility level name case-insensitively. Null, empty or "legacy_mode" give
 * LEGACY_MODE, and any other unknown name throws an InternalException marked as a user input
 * error.
 */
package com.torlelin.image.xpath;

import com.torlelin.image.agent.InternalException;

public enum  VisibilityLevel{
	FULL,CENTER,NONE,LEGACY_MODE;
	
	public static VisibilityLevel getLevel(String level){
		if(null==level || "".equals(level) || "legacy_mode".equalsIgnoreCase(level)){
			return LEGACY_MODE;
		}else if("full".equalsIgnoreCase(level)){
			return FULL;
		}else if("center".equalsIgnoreCase(level)){
			return CENTER;
		}else if("none".equalsIgnoreCase(level)){
			return NONE;
		}
		throw new InternalException(null, "unsupported visibility level "+level, InternalException.USER_INPUT_ERROR);
	}
}
