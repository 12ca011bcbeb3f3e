/*
 * Enumerates the statuses and captured items an action result can record.
 */
package com.torlelin.image.deviceactions.analyzer;

public enum ActionResultStatus
{
	SUCCESS,
	PRE_SCREEN,
	POST_SCREEN,
	EXECUTION_EXCEPTION,
	PREPARE_EXCEPTION,
	ELEMENT_RECTANGLE,
}
