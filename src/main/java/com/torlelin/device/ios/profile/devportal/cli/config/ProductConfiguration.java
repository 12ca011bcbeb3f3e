/*
 * Registers the product name and the application data directory as the shared AppConfiguration
 * when constructed.
 */
package com.torlelin.device.ios.profile.devportal.cli.config;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.appconfig.MobileDeviceInterface;

public class ProductConfiguration extends AppConfiguration {

    public ProductConfiguration(String productName) {
        PRODUCT_NAME = productName;
        configurationFile = ProductConfiguration.getAppDataDirectory();
        setInstance(this);
        
    }

    @Override
    public MobileDeviceInterface getDeviceApi() {
        // No device interface is provided; callers receive null.
        return null;
    }

 }
