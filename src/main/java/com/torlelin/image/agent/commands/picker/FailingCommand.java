/*
 * Holds an InternalException caught while a command was being built and rethrows it from execute,
 * so the failure surfaces when the command runs instead of at creation.
 */
package com.torlelin.image.agent.commands.picker;

import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.BaseCommand;

class FailingCommand extends BaseCommand {
    final InternalException error;
    final PickerCommandFactory factory;

    FailingCommand(PickerCommandFactory factory, CommandStatus state, int commandId, InternalException error) {
        super(state, commandId);
        this.factory = factory;
        this.error = error;
    }

    @Override
    public void execute() {
        throw error;
    }
}
