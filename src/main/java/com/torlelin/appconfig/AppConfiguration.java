/*
 * Holds one process-wide configuration object, set through setInstance, that keeps key/value
 * settings in an app.properties file inside the configuration directory. It also derives
 * product-specific storage and data directories from PRODUCT_NAME. The first getProperties call
 * loads the file and starts a daemon PropertiesReaderThread that reloads it every second, and
 * setProperty writes the full set back to the same file. Loading and writing serialize on
 * propertiesLock, while the poller's start and stop use the separate lock field.
 */
package com.torlelin.appconfig;

import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public abstract class AppConfiguration {

    private static final long POLL_INTERVAL_MILLIS = 1000;

    static Logger _log = Logger.getLogger(AppConfiguration.class);

    private static AppConfiguration instance;

    public static AppConfiguration getInstance2() {
        return AppConfiguration.instance;
    }

    public static AppConfiguration getInstance() {
        return AppConfiguration.instance;
    }

    public static void setInstance(final AppConfiguration instance) {
        AppConfiguration.instance = instance;
    }

    protected static String PRODUCT_NAME = "";
    /**
     * Defaults of the current product, rebuilt when the product name changes.
     */
    protected static Properties productDefaults = createProductDefaults();

    protected static Properties createProductDefaults() {
        return new Properties();
    }
    /**
     * Evaluated once at class initialization, while PRODUCT_NAME is still empty, so this names
     * ".configuration" in the working directory; later changes to PRODUCT_NAME do not move it.
     */
    protected static File configurationFile = new File(PRODUCT_NAME + ".configuration");

    public static File getConfigurationFile() {
        return configurationFile;
    }

    public static File getStorageDirectory() {
        // Product names starting with seetest_, in any case, share a grid_global folder under
        // PROGRAMDATA, or under the working directory when that variable is unset or empty; other
        // products use the configuration file path.
        if (PRODUCT_NAME.toLowerCase().startsWith("seetest_")) {
            String winDir = System.getenv("PROGRAMDATA");
            File suiteAgentDir = null;
            if (winDir != null && !winDir.isEmpty()) {
                suiteAgentDir = new File(winDir, "grid_global");
            } else {
                suiteAgentDir = new File(AppConfiguration.getApplicationBaseDir(), "grid_global");
            }
            return suiteAgentDir;
        }
        return configurationFile;
    }

    public static File getCacheFileFor(String udid) {
        // Colons in the id become underscores, so "host:5555" maps to a file named host_5555 in
        // the headless directory.
        return new File(TempFileManager.getInstance().getHeadlessDir(), udid.replaceAll(":", "_"));
    }

    public static File getApplicationBaseDir() {
        return new File(System.getProperty("user.dir"));
    }

    public String getDocUrl(String page) {
        // For page "index" this yields the file URI of doc/index.html under the working directory.
        return new File(new File(AppConfiguration.getApplicationBaseDir(), "doc"), page + ".html").toURI().toString();
    }

    private Properties properties = null;
    private final Object propertiesLock = new Object();

    final Object lock = new Object();
    Thread poller;

    public static String getProductName() {
        return PRODUCT_NAME;
    }

    private void startPoller() {
        synchronized (this.lock) {
            // Checks liveness as well as null so a thread that has ended is replaced; daemon
            // status keeps the poller from holding the JVM open.
            if (this.poller == null || !this.poller.isAlive()) {
                this.poller = new PropertiesReaderThread(this);
                this.poller.setDaemon(true);
                this.poller.start();
            }
        }
    }

    public void stop() {
        synchronized (this.lock) {
            if (this.poller != null && this.poller.isAlive()) {
                this.poller.interrupt();
            }
        }
    }

    /**
     * A null value removes the key. The shared Properties object is changed in place before the
     * whole set is stored, so if writing fails the change stays in memory only and the error is
     * logged.
     */
    public void setProperty(String key, String value) {
        File file = new File(AppConfiguration.getConfigurationFile(), "app.properties");

        Properties props = getProperties();
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }

        synchronized (this.propertiesLock) {
            try (FileWriter out = new FileWriter(file)) {
                props.store(out, null);
                this.properties = props;
            } catch (IOException e) {
                _log.error("Got an exception.", e);
            }
        }
    }

    public Properties getProperties() {
        // no need to be under the lock since properties variable is
        // never assigned null after it was already assigned
        synchronized (this.propertiesLock) {
            // Only the first call loads from disk and starts the poller; afterwards the poller
            // replaces this.properties each second, so a caller keeping an earlier returned object
            // holds a copy that is no longer current.
            if (this.properties == null) {
                loadProperties();
                startPoller();
            }
        }
        return this.properties;
    }

    /**
     * A missing file yields an empty set rather than an error, while a read failure throws
     * RuntimeException, which the poller catches and logs.
     */
    final void loadProperties() {
        File file = new File(AppConfiguration.getConfigurationFile(), "app.properties");
        Properties props = null;
        synchronized (this.propertiesLock) {
            if (file.exists()) {
                props = new Properties();
                try (FileReader in = new FileReader(file)) {
                    props.load(in);
                } catch (IOException e) {
                    throw new RuntimeException("Could not read application properties from " + file, e);
                }
            }
            if (props == null) {
                this.properties = new Properties();
            } else {
                this.properties = props;
            }
        }
    }

    public String getStoredProperty(String key) {
        return getProperties().getProperty(key);
    }

    /**
     * The value of a key; subclasses add their overrides.
     */
    public String getPropertyValue(String key) {
        return getStoredProperty(key);
    }

    public String getProperty(String key) {
        return getPropertyValue(key);
    }

    /**
     * Reads the stored value directly, so overrides a subclass adds through getPropertyValue are
     * not consulted here.
     */
    public String getPropertyOrDefault(String key, String defaultValue) {
        String property3 = getStoredProperty(key);
        if (null == property3) {
            return defaultValue;
        } else {
            return property3;
        }
    }

    public abstract MobileDeviceInterface getDeviceApi();

    public static boolean isCloud() {
        return AppConfiguration.PRODUCT_NAME.toLowerCase().contains("cloud");
    }

    /** create folder if not exist */
    protected static File getAppDataDirectory() {
        File appDir = null;
        // Desktop products use APPDATA when it is set and exists, otherwise the home folder on
        // macOS or the temp folder elsewhere; cloud and seetest_ products use PROGRAMDATA or the
        // working directory. The folder is named after the lowercased product name.
        if (!PRODUCT_NAME.toLowerCase().contains("cloud") && !PRODUCT_NAME.toLowerCase().startsWith("seetest_")) {
            if ((System.getenv("APPDATA") != null) && new File(System.getenv("APPDATA")).exists()) {
                appDir = new File(System.getenv("APPDATA"), PRODUCT_NAME.toLowerCase());
            } else {
                if (SystemUtils.IS_OS_MAC_OSX) {
                    appDir = new File(System.getProperty("user.home"), PRODUCT_NAME.toLowerCase());
                } else {
                    appDir = new File(System.getProperty("java.io.tmpdir"), PRODUCT_NAME.toLowerCase());
                }
            }
        } else {
            String winDir = System.getenv("PROGRAMDATA");
            if (winDir != null && !winDir.isEmpty()) {
                appDir = new File(winDir, PRODUCT_NAME.toLowerCase());
            } else {
                appDir = new File(getApplicationBaseDir(), PRODUCT_NAME.toLowerCase());
            }
        }
        // A failed mkdirs is only logged, so the returned directory may not exist.
        if ((!appDir.exists())) {
            if (!appDir.mkdirs()) {
                _log.error("Could not create folder: " + appDir);
            }
        }
        try {
            System.out.println("Product name: " + PRODUCT_NAME);
            System.out.println("Appdir path: " + appDir.getAbsolutePath());
        } catch (Exception e) {
            System.err.println("Cannot write to log");
        }
        return appDir;

    }

}
