/*
 * Background thread started by DeviceInitializer for iOS. It always installs a DevPortalPrompts
 * client on the provisioning profile manager, then creates the iOS device discovery singleton only
 * when the IPHONE feature is licensed.
 */
package com.torlelin;

import com.torlelin.device.ios.profile.ProvisioningProfileManager;
import com.torlelin.device.ios.DevPortalPrompts;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceDiscovery;
import com.torlelin.licenseutil.FeatureLicenseManager;
import com.torlelin.licenseutil.LicenseFeature;

class IosBridgeInitThread extends Thread {
    final DeviceInitializer initializer;

    IosBridgeInitThread( DeviceInitializer initializer, final String name ) {
        super( name );
        this.initializer = initializer;
    }

    @Override
    public void run() {
        ProvisioningProfileManager.getInstance().setDevPortalClient( new DevPortalPrompts() );
        if ( FeatureLicenseManager.getInstance().getActiveFeatureIds().contains( LicenseFeature.IPHONE ) )
            IosDeviceDiscovery.getInstance();
    }
}
