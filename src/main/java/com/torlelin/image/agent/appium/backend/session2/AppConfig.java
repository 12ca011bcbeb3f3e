/*
 * Holds an Android app's launch settings on top of the shared app and reset fields, and turns them
 * into a launch target string. For cloud apps, getLaunchTarget fills a blank package or activity
 * by splitting the app value on a slash, then adds a "cloud: " prefix unless one is already there.
 * The keystore fields are set after construction through setters and are not read by any logic
 * here.
 */
package com.torlelin.image.agent.appium.backend.session2;

import org.apache.commons.lang3.StringUtils;

public class AppConfig extends BaseConfig {
    public final String packageName;
    public final String activityName;

    private boolean useKeystore;
    private String keystorePath;
    private String keystorePassword;
    private String keyAlias;
    private String keyPassword;

    public AppConfig(final String app, final boolean instrumentApp, final boolean fullReset, final boolean noReset, final String browserName,
                     final boolean dontStopAppOnReset, final String packageName, final String activityName) {
        super(app, instrumentApp, fullReset, noReset, browserName, dontStopAppOnReset);
        this.packageName = packageName;
        this.activityName = activityName;
    }

    /**
     * Non-cloud targets join the two fields as given. Example: app "cloud:com.foo/.Main" with no
     * package or activity gives package "com.foo" and activity ".Main", so the result is "cloud:
     * com.foo/.Main"; app "cloud:com.foo" yields no activity, so the package value "cloud:com.foo"
     * is returned unchanged.
     */
    public String getLaunchTarget() {
        if (!isCloud()) {
            return joinPackageActivity(packageName, activityName);
        }

        String pkg = packageName;
        if (!isPackagePresent(pkg)) {
            // app.get() cannot throw here because isCloud already required a present app.
            pkg = extractPackage(app.get());
        }

        String activity = activityName;
        if (!isActivityPresent(activity)) {
            activity = extractActivity(app.get());
        }

        // A package that already contains a slash, as when the app value splits into more than two
        // parts, is used whole instead of having an activity appended.
        if (isFullActivityPath(pkg) || !isActivityPresent(activity)) {
            return withCloudPrefix(pkg);
        } else {
            return withCloudPrefix(joinPackageActivity(pkg, activity));
        }
    }

    private boolean isFullActivityPath(String pkg) {
        return !StringUtils.isBlank(pkg) && pkg.contains("/");
    }

    private String withCloudPrefix(String value) {
        // The prefix check ignores case and surrounding spaces; blank values pass through
        // unchanged.
        return StringUtils.isBlank(value) || value.trim().toLowerCase().startsWith("cloud:") ? value : "cloud: " + value;
    }

    public static String joinPackageActivity(final String packageName, final String activityName) {
        return packageName + "/" + activityName;
    }

    public static boolean isActivityPresent(final String activityName) {
        return !StringUtils.isBlank(activityName);
    }

    public static boolean isPackagePresent(final String packageName) {
        return !StringUtils.isBlank(packageName);
    }

    private static String extractActivity(String app) {
        final String[] parts = app.split("/");
        if (parts.length == 2) {
            return parts[1].trim();
        } else {
            return null;
        }
    }

    private static String extractPackage(String app) {
        final String[] parts = app.split("/");
        if (parts.length == 2) {
            // Drops the first six characters, the length of "cloud:", which the caller's isCloud
            // check puts at the start of the value.
            return parts[0].trim().substring("cloud:".length());
        }
        // Without exactly two parts the whole trimmed value is returned, prefix included.
        return app.trim();
    }

    public boolean isUseKeystore() {
        return useKeystore;
    }

    public void setUseKeystore(boolean useKeystore) {
        this.useKeystore = useKeystore;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public void setKeystorePath(String keystorePath) {
        this.keystorePath = keystorePath;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }
}
