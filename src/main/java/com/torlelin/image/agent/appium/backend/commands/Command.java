package com.torlelin.image.agent.appium.backend.commands;

/**
 * A command whose execute gives back the outcome as a value.
 */
public interface Command {
    CommandResult execute();
}
