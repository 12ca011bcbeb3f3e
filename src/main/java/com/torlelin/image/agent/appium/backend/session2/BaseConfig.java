/*
 * Holds the app and reset settings shared by the Android and iOS configs and answers questions
 * about them. A blank app becomes an empty Optional, and noReset wins over fullReset, so both
 * flags are never true together; the query methods rely on that.
 */
package com.torlelin.image.agent.appium.backend.session2;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseConfig {
    public final Optional<String> app;
    public final boolean instrumentApp;
    public final boolean fullReset;
    public final boolean noReset;
    public final String browserName;
    public final boolean dontStopAppOnReset;

    public BaseConfig(final String app, final boolean instrumentApp, final boolean fullReset, final boolean noReset,
                      final String browserName, final boolean dontStopAppOnReset) {
        this.app = StringUtils.isBlank(app) ? Optional.empty() : Optional.of(app);
        this.instrumentApp = instrumentApp;
        this.noReset = noReset;
        // Example: noReset true with fullReset true stores fullReset as false.
        this.fullReset = noReset ? false : fullReset;
        this.browserName = browserName;
        this.dontStopAppOnReset = dontStopAppOnReset;
    }

    public boolean isCloud() {
        return app.isPresent() && app.get().trim().toLowerCase().startsWith("cloud:");
    }

    public boolean isHttp() {
        return app.isPresent() && app.get().trim().toLowerCase().startsWith("http:");
    }

    public boolean hasBrowser() {
        return browserName != null;
    }

    public boolean isFreshSession() {
        return !noReset && !fullReset;
    }

    public boolean preservesAppState() {
        // Since fullReset is false whenever noReset is true, this equals !fullReset.
        return noReset || !fullReset;
    }
}
