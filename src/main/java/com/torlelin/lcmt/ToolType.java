package com.torlelin.lcmt;

/**
 * The kinds of external tools: test management and bug tracking.
 */
public enum ToolType {
	TEST, BUG
}
