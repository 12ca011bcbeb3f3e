/*
 * Reports an executed driver command with its parameters and response through CommandReporter, but
 * only when the session capabilities yield report options.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;
import com.torlelin.image.agent.appium.backend.commands.CommandReporter;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;
import com.torlelin.image.agent.appium.backend.session2.CapabilityReader;

import java.util.Map;

public class ExecuteEcmd extends AbstractCommand {
    @Override
    protected void doExecute() {
        if (!session.transform(CapabilityReader::getReportOptions).isPresent()) {
            return;
        }
        // The three entries are cast without checks, so params must hold a DriverCommand, a
        // String-to-Object map and a CommandResult under these keys.
        final DriverCommand ecmd = (DriverCommand) params.get("ecmd");
        @SuppressWarnings("unchecked")
        final Map<String, Object> parameters = (Map<String, Object>) params.get("parameters");
        final CommandResult response = (CommandResult) params.get("response");
        CommandReporter.reportResult(controller, ecmd, parameters, response, true);
    }
}
