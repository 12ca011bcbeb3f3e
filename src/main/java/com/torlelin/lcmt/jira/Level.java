package com.torlelin.lcmt.jira;

/**
 * Four levels, declared in the order HIGH, MEDIUM, LOG, LOW.
 */
public enum Level {
	HIGH, MEDIUM, LOG, LOW;
}
