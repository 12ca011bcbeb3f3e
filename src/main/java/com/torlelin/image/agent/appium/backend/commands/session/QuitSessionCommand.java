/*
 * Ends a session by running a fixed series of cleanup steps, each wrapped so that a failure is
 * logged and collected instead of stopping the rest. On Android the app may first be cleared and
 * uninstalled. Both platforms then go home, close the session, generate the report, release the
 * client and reset the session, in that order. Once every step has run, any collected errors are
 * thrown together as one unknown error.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.commands.CommandReporter;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.image.agent.appium.backend.session2.AppConfig;
import com.torlelin.image.agent.appium.backend.session2.CapabilityReader;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class QuitSessionCommand extends PlatformCommand {
    @Override
    protected void executeAndroid() {
        List<Exception> errors = Lists.newArrayList();
        // The app reset runs before the shared steps, while the client is still held.
        runCleanupStep("reset Android AUT", this::clearAppData).ifPresent(errors::add);
        errors.addAll(runCleanupSteps());
        throwIfErrors(errors);
    }

    @Override
    protected void executeIOS() {
        throwIfErrors(runCleanupSteps());
    }

    private void throwIfErrors(List<Exception> errors) {
        if (errors != null && errors.size() > 0) {
            throw STAppiumException.newUnknownErrorException(errors);
        }
    }

    private List<Exception> runCleanupSteps() {
        List<Exception> errors = new ArrayList<>();
        runCleanupStep("go home", this::pressHome).ifPresent(errors::add);
        runCleanupStep("clear nv profile", () -> closeIfNeeded()).ifPresent(errors::add);
        runCleanupStep("generate report", this::generateQuitReport).ifPresent(errors::add);
        // Releasing the client and resetting the session come last, because the earlier steps
        // still use the controller and the session.
        runCleanupStep("release client", controller::releaseClient).ifPresent(errors::add);
        runCleanupStep("delete session", contextType::resetSession).ifPresent(errors::add);
        return errors;
    }

    private void clearAppData() {
        Optional<AppConfig> config = session.transform(CapabilityReader::getAppConfig);
        // The app is cleared and uninstalled only when fullReset is set and dontGoHomeOnQuitReader
        // is false.
        if (!session.transform(CapabilityReader.dontGoHomeOnQuitReader) && config.isPresent() && config.get().fullReset) {
            controller.applicationClearData(config.get().packageName);
            controller.uninstall(config.get().packageName);
        }
    }

    private void pressHome() {
        if (!session.transform(CapabilityReader.dontGoHomeOnQuitReader)) {
            controller.deviceAction("Home");
        }
    }

    private void generateQuitReport() {
        // The quit result is reported and the report generated only when the session has report
        // options.
        if(session.transform(CapabilityReader::getReportOptions).isPresent()) {
            CommandReporter.reportResult(controller, commandType, params, CommandResult.successWithoutValue(), true);
            controller.generateReport(false);
        }
    }

    /**
     * Returns the exception instead of throwing it, so the caller can continue with the later
     * steps.
     */
    private Optional<Exception> runCleanupStep(String action, Runnable r) {
        try {
            _log.info(String.format("Executing '%s' during quit", action));
            r.run();
            _log.info(String.format("Executed '%s' during quit", action));
            return Optional.empty();
        } catch(Exception e) {
            _log.error(String.format("Failed to complete execution of '%s' during Quit command", action), e);
            return Optional.of(e);
        }
    }

    @Override
    protected void afterExecute(CommandResult result) {
        // nothing to do after quit
    }
}
