/*
 * Holds one driver command type; its only constructor is private.
 */
package com.torlelin.image.agent.appium.backend.commands;

class CommandHolder {
    final DriverCommand commandType;

    private CommandHolder(DriverCommand commandType) {
        this.commandType = commandType;
    }
}
