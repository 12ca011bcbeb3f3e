/*
 * Sets the product name from the constructor argument, points the configuration file at the app
 * data directory and registers itself as the instance; it provides no device API.
 */
package com.torlelin.device.instrumentation.ios;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.appconfig.MobileDeviceInterface;

public class AppMode extends AppConfiguration
{
    public AppMode(String value)
    {
        PRODUCT_NAME = value;
        configurationFile = getAppDataDirectory();
        setInstance(this);
    }

    @Override
    public MobileDeviceInterface getDeviceApi()
    {
        return null;
    }
}
