/*
 * Adds an iOS bundle id to the shared app and reset settings; CapabilityReader.getIosAppConfig
 * builds it after applying its reset rule.
 */
package com.torlelin.image.agent.appium.backend.session2;

public class IosAppConfig extends BaseConfig {
    public final String bundleId;


    public IosAppConfig(final String app, final boolean instrumentApp, final boolean fullReset, final boolean noReset, final String browserName,
                        final boolean dontStopAppOnReset, final String bundleId) {
        super(app, instrumentApp, fullReset, noReset, browserName, dontStopAppOnReset);
        this.bundleId = bundleId;
    }
}
