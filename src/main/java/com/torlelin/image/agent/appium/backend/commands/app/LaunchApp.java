/*
 * Starts the app described by the session capabilities, installing it first when an app path is
 * given. Installation reports the package, main activity or bundle id it found; these are written
 * back to the session as capabilities and the config is read again so its launch target reflects
 * them. Before launching, ensureInstalled checks the device's installed list and fails session
 * creation if the target is missing. Browser sessions skip installation and only start the
 * browser.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.AppiumCapability;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.session2.AppConfig;
import com.torlelin.image.agent.appium.backend.session2.BaseConfig;
import com.torlelin.image.agent.appium.backend.session2.CapabilityReader;
import com.torlelin.image.agent.appium.backend.session2.IosAppConfig;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class LaunchApp extends PlatformCommand {

    @Override
    protected void executeAndroid() {
        final Optional<AppConfig> configOptional = session.transform(CapabilityReader::getAppConfig);
        if (!configOptional.isPresent()) {
            return;
        }

        final AppConfig config = configOptional.get();
        // A browser session launches the browser and never installs or launches an app.
        if (config.hasBrowser()) {
            _log.info("launching browser...");
            BrowserHelper.launchBrowser(controller);
            return;
        }

        // preinstall app on device
        if (config.app.isPresent()) {
            // Local paths must point to an existing regular file; cloud and http sources go to
            // install unchecked.
            validateAppPath(config);
            String installedApp;
            Map<String, Object> installResult = null;
            // With a keystore configured the app is installed with the configured keystore, alias
            // and passwords; otherwise the plain install is used, both with the instrument and
            // noReset flags.
            if (config.isUseKeystore()) {
                installResult = (Map<String, Object>) controller.installWithCustomKeystore(
                    config.app.get(),
                    config.instrumentApp,
                    config.noReset,
                    config.getKeystorePath(),
                    config.getKeystorePassword(),
                    config.getKeyAlias(),
                    config.getKeyPassword());
            } else {
                installResult = (Map<String, Object>) controller.install(config.app.get(), config.instrumentApp, config.noReset);
            }

            // Objects.toString yields null when the install result has no Package or Main Activity
            // entry.
            installedApp = Objects.toString(installResult.get("Package"), null);
            final String installedActivity = Objects.toString(installResult.get("Main Activity"), null);
            // The installed package is written to the session only when isPackagePresent accepts
            // it and rejects the configured one, so a package set in the capabilities is kept.
            if (AppConfig.isPackagePresent(installedApp) && !AppConfig.isPackagePresent(config.packageName)) {
                session.setAttribute(AppiumCapability.APP_PACKAGE, installedApp);
            }

            if (AppConfig.isActivityPresent(installedActivity) && !AppConfig.isActivityPresent(config.activityName)) {
                session.setAttribute(AppiumCapability.APP_ACTIVITY, installedActivity);
            }
        }

        // reload session data after install
        final Optional<AppConfig> reloadedConfigOptional = session.transform(CapabilityReader::getAppConfig);
        //noinspection Duplicates
        if (!reloadedConfigOptional.isPresent()) {
            return;
        }

        // launch main activity
        if (config.packageName != null && config.activityName != null) {
            ensureInstalled(config.packageName);
            final String launchTarget = AppConfig.joinPackageActivity(config.packageName, config.activityName);
            controller.launch(launchTarget, config.instrumentApp, config.dontStopAppOnReset);
        } else if (reloadedConfigOptional.get().getLaunchTarget() != null) {
            ensureInstalled(reloadedConfigOptional.get().packageName);
            controller.launch(reloadedConfigOptional.get().getLaunchTarget(), config.instrumentApp, config.dontStopAppOnReset);
        }
    }

    @Override
    protected void executeIOS() {
        final Optional<IosAppConfig> configOptional = session.transform(CapabilityReader::getIosAppConfig);
        if (!configOptional.isPresent()) {
            return;
        }

        final IosAppConfig config = configOptional.get();
        final String bundleId = configOptional.isPresent() ? configOptional.get().bundleId : null;
        if (config.hasBrowser()) {
            _log.info("launching browser...");
            // iOS browsers are launched by the browserName capability instead of a bundle id.
            controller.launch(config.browserName, false, true);
        } else {
            // preinstall app on device
            if (config.app.isPresent()) {
                validateAppPath(config);
                final Map<String, Object> installResult = (Map<String, Object>) controller.install(config.app.get(), config.instrumentApp, config.noReset);
                String installedBundleId = null;
                try {
                    // A missing Package entry throws here, and the finally block then stores no
                    // bundle id.
                    installedBundleId = installResult.get("Package").toString();
                    // With fullReset the freshly installed app is uninstalled by the bundle id the
                    // install reported and installed again.
                    if (config.fullReset) {
                        controller.uninstall(installedBundleId);
                        controller.install(config.app.get(), config.instrumentApp, config.noReset);
                    }
                } finally {
                    // Runs even when uninstall or reinstall throws, so the session still records
                    // the bundle id the first install reported.
                    if (installedBundleId != null) {
                        session.setAttribute(AppiumCapability.BUNDLE_ID, installedBundleId);
                    }
                }
            }

            // reload session data after install
            final Optional<IosAppConfig> reloadedConfigOptional = session.transform(CapabilityReader::getIosAppConfig);
            //noinspection Duplicates
            if (!reloadedConfigOptional.isPresent()) {
                return;
            }
            final IosAppConfig reloadedConfig = reloadedConfigOptional.get();
            // A bundle id from the first config read wins; the reloaded one, possibly set from the
            // install result, is the fallback.
            if (bundleId != null) {
                ensureInstalled(bundleId);
                controller.launch(bundleId, reloadedConfig.instrumentApp, reloadedConfig.dontStopAppOnReset);
            } else if (reloadedConfig.bundleId != null) {
                ensureInstalled(reloadedConfig.bundleId);
                controller.launch(reloadedConfig.bundleId, reloadedConfig.instrumentApp, reloadedConfig.dontStopAppOnReset);
            }
        }
    }

    private void ensureInstalled(String packageName) {
        // Throws a session-not-created error rather than letting launch fail on a missing app.
        if (!BrowserHelper.isInstalled(controller, packageName)) {
            throw STAppiumException.newSessionNotCreateException(
                "failed to launch " + packageName + ", because it is not installed on the device");
        }
    }

    private void validateAppPath(BaseConfig config) {
        if (!config.app.isPresent() || config.isCloud() || config.isHttp()) {
            // nothing to validate
            return;
        }
        final File app = new File(config.app.get());
        // isFile is false for missing paths and for directories, so both raise a bad-parameters
        // error naming the path.
        if (!app.isFile()) {
            final String appPath = config.app.map(String::toString).orElse("null");
            throw STAppiumException.newBadParametersException("application path (app='" + appPath + "') is invalid");
        }
    }
}
