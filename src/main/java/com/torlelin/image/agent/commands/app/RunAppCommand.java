/*
 * Runs a named application command on the device. It first refuses identifiers that AppUtils
 * recognizes as known app names, then registers the app for monitoring in the shared
 * AppMonitorRegistry, whose settings also serve as this command's status.
 */
package com.torlelin.image.agent.commands.app;

import com.torlelin.device.Device;
import com.torlelin.image.agent.AppMonitorRegistry;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.utils.MessageBundle;

import java.util.Collections;
import java.util.Map;

public class RunAppCommand extends BaseCommand {
    private final CommandParams params;
    private final String appIdentifier;

    private final AppMonitorRegistry context;

    public RunAppCommand(AppMonitorRegistry context,
                         final String appIdentifier,
                         final Map<String, Object> params,
                         final int commandId) {
        super(context.getSettings(), commandId);
        // A null identifier is rejected as user input at construction; any other value is trimmed.
        if (appIdentifier == null) {
            throw new InternalException(null, "appIdentifier argument is not specified.", InternalException.USER_INPUT_ERROR);
        }
        this.appIdentifier = appIdentifier.trim();
        // Null params become an empty map, so the device always receives a CommandParams.
        this.params = CommandParams.of(params == null ? Collections.<String, Object>emptyMap() : params);
        this.context = context;
    }

    @Override
    public void execute() {
        if (AppUtils.isKnownAppName(this.appIdentifier)) {
            throw new InternalException(null, MessageBundle.getString("application.blacklist.message"), InternalException.OPERATION_FAILURE);
        }
        // Registration happens before the device call, so the app stays registered even if
        // executeCommand throws.
        context.addMonitoredApplication(this.appIdentifier);
        Device device = getDevice();
        device.executeCommand(this.appIdentifier, this.params);
        this.state.setStatus(true);
    }
}
