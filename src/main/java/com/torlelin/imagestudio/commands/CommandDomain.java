package com.torlelin.imagestudio.commands;

/**
 * @brief All the objects that expose API
 */
public enum CommandDomain {
	/**
	 * Every command starts in object unless its XML sets a domain.
	 */
	object,
	device,
	utils,
	app
}
