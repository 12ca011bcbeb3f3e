/*
 * Enumerates the parameter keys a device action can carry, such as device, button, text,
 * coordinates or web element.
 */
package com.torlelin.image.deviceactions.analyzer;

public enum ActionParameter
{
	DISPLAYED_IDENTIFICATION,
	CONSUMER,
	DEVICE,
	CHECKED,
	ORIGINAL_CONSUMER,
	SCROLLABLE_PARENTS_LIST,
	SLIDE,
	PICKED,
	COMMAND_TYPE,
	BUTTON,
	TEXT,
	KEY_TYPES,
	ORIGINAL_ACTIVITY,
	ACTIVITY,
	MANUAL_ID,
	MULTIPLIER_ROLE, WEB_XPATH, COORDINATES, WEB_ELEMENT, ACTION_KEY_ACTION, FOCUSED_TEXTFIELD,
}
