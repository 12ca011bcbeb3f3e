/*
 * Registers one handler factory per supported device type in the shared registry. Both iOS types
 * map to a single IosDriverFactory instance, and DUMMY, VNC, WINDOWS and UNKNOWN get none.
 */
package com.torlelin.device;

public class DriverRegistrar {

    public static void registerDriverFactories() {
        DeviceFactoryRegistry registry = DeviceFactoryRegistry.getInstance();

        registry.registerFactory(DeviceType.ANDROID, new AndroidDriverFactory());
        registry.registerFactory(DeviceType.BB, new BlackBerryDriverFactory());
        registry.registerFactory(DeviceType.WP8, new WindowsPhoneDriverFactory());
        IosDriverFactory iosFactory = new IosDriverFactory();
        registry.registerFactory(DeviceType.IOS, iosFactory);
        registry.registerFactory(DeviceType.IOS_APP, iosFactory); // Share
    }
}
