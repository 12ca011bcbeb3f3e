/*
 * Turns one sim card name into an unload, when the name is null or empty, or otherwise a load of
 * that name. It forwards execution, arguments, status and command id to the chosen command; both
 * use the same CommandStatus and skip the cache.
 */
package com.torlelin.image.agent.commands.simcard;

import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.commands.BaseCommand;

public class SimCardCommand extends BaseCommand {

    private BaseCommand delegate;

	public SimCardCommand(String simCardName, int commandId) {
        this(new CommandStatus(), simCardName, commandId);
    }

    public SimCardCommand(CommandStatus st, String simCardName, int commandId) {
        super(st, commandId);
        if (simCardName == null || simCardName.isEmpty()) {
            delegate = new UnloadSimCard(st, commandId);
        } else {
            delegate = new LoadSimCard(st, simCardName, commandId);
        }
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
