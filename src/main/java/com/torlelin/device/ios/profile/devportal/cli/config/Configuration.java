/*
 * Process-wide settings holder created lazily under a lock; initialize must run once, before
 * getProductName or getLogPath is used. It stores the product name, registers a
 * ProductConfiguration, derives the log file path from that configuration's directory and starts
 * non-verbose logging.
 */
package com.torlelin.device.ios.profile.devportal.cli.config;

import java.io.File;

public class Configuration {

    private static Configuration instance = null;
    private String PRODUCT_NAME = null;
    private String logPath = null;
    private String configPath = null;
    
    public static Configuration getInstance() {
        if (instance == null) {
            synchronized (Configuration.class) {
                if (instance == null) {
                    instance = new Configuration();
                }
            }
        }
        return instance;
    }

    public void initialize(String productName) {
        // A second initialize call fails, so the product name and log path cannot change after
        // startup.
        if (PRODUCT_NAME != null) {
            throw new IllegalStateException("Configuration is already initialized");
        }

        if (productName == null || productName.isEmpty()) {
            throw new RuntimeException("Product name must not be null or empty");
        }

        getInstance().PRODUCT_NAME = productName;

        // registers itself as the application configuration
        new ProductConfiguration(productName);

        String configDir = ProductConfiguration.getConfigurationFile() + File.separator;
        // Example: product xdef gives a log file named xdef.log inside the ProductConfiguration
        // directory.
        logPath = configDir + getProductName().toLowerCase() + ".log";

        CliUtils.configureLogging(logPath, false);

    }

	public String getProductName() {
        if (PRODUCT_NAME == null || PRODUCT_NAME.isEmpty()) {
            throw new IllegalStateException("Product name null or empty");
        }
		return PRODUCT_NAME;
	}
	
    public String getLogPath() {
        return logPath;
    }
    
}
