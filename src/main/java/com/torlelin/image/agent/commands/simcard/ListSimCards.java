/*
 * Chooses at construction between listing ready-to-use sim cards (flag true) and assigned ones
 * (flag false). It forwards execution, arguments, status and command id to that command, which
 * shares the same CommandStatus and never uses the cache.
 */
package com.torlelin.image.agent.commands.simcard;

import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.commands.BaseCommand;

public class ListSimCards extends BaseCommand {

    BaseCommand delegate;

    public ListSimCards(boolean allUse, int commandId) {
        this(new CommandStatus(), allUse, commandId);
    }

    public ListSimCards(CommandStatus s, boolean allIdleSim, int id) {
        super(s, id);
        delegate = allIdleSim
                ? new ListReadyToUseSimCards(s, id)
                : new GetAssignedSimCards(s, id);
    }

    @Override
    public void execute() {
        delegate.execute();
    }

    @Override
    public void addArgument(String arg) {
        delegate.addArgument(arg);
    }

    @Override
    public CommandStatus getSt() {
        return delegate.getSt();
    }

    @Override
    public int getCommandId() {
        return delegate.getCommandId();
    }
}
