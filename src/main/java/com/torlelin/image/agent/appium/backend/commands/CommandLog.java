package com.torlelin.image.agent.appium.backend.commands;

import org.apache.log4j.Logger;

/**
 * Log of the controller calls made by the WebDriver commands.
 */
public class CommandLog {
    public static final Logger log = Logger.getLogger(CommandLog.class);
}
