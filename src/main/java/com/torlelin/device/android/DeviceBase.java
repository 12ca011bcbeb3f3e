/*
 * Holds SDK-level helpers and a static factory for DeviceBase instances. Both getSdkLevel
 * overloads read the SDK property, add the preview SDK number when the level is 25 or higher, and
 * return defaultSdk() on any lookup or parse error. get() caches AsyncDeviceSdkProbe instances by
 * id in a synchronized map. The one id that isHexDigits matches gets a new probe on every call
 * instead.
 */
package com.torlelin.device.android;

import com.android.ddmlib.IDevice;
import com.torlelin.logging.AbstractLambdaLogger;
import com.torlelin.utils.ProcessRunner;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class DeviceBase {
    public static int getSdkLevel(final AndroidDevice androidDevice) {
        try {
            // A missing property makes trim throw NullPointerException, which the catch below
            // turns into 0.
            final String sdkString = androidDevice.getProperty(AndroidProp.SDK_LEVEL.get()).trim();
            int sdkLevel = Integer.parseInt(sdkString);
            // For example SDK "25" with preview "1" gives 26; with an empty or missing preview it
            // stays 25.
            if (sdkLevel >= 25) {                // Special handling for preview SDK's
                String previewSdk = androidDevice.getProperty(AndroidProp.PREVIEW_SDK_LEVEL.get());

                if (StringUtils.isNotEmpty(previewSdk)) {
                    sdkLevel += Integer.parseInt(previewSdk.trim());
                }
            }

            return sdkLevel;
        } catch (Exception e) {
            log.errorLazy(() -> "Could not retrieve integer property ro.build.version.sdk from " + androidDevice.getSerialNumber(), e);
            return defaultSdk();
        }
    }

    public static int defaultSdk() {
        return 0;
    }

    /**
     * Same logic as the AndroidDevice overload, but reads the properties directly from the
     * IDevice.
     */
    public static int getSdkLevel(IDevice iDevice) {
		try {
			final String sdkString = iDevice.getProperty(AndroidProp.SDK_LEVEL.get()).trim();
			int sdkLevel = Integer.parseInt(sdkString);
			if (sdkLevel >= 25) {				// Special handling for preview SDK's
				String previewSdk = iDevice.getProperty(AndroidProp.PREVIEW_SDK_LEVEL.get());

				if (StringUtils.isNotEmpty(previewSdk)) {
					sdkLevel += Integer.parseInt(previewSdk.trim());
				}
			}
			
			return sdkLevel;
		} catch (Exception e) {
			log.errorLazy(() -> "Could not retrieve integer property ro.build.version.sdk from " + iDevice.getSerialNumber(), e);
			return defaultSdk();
		}
	}

    static final ProcessRunner settings = ProcessRunner.getInstance();
    /**
     * Maps an id to its probe, and entries are never removed. For a cached id, the sdk argument
     * only matters on the first call.
     */
    static final Map<String, DeviceBase> cache = new HashMap<>();
    static final AbstractLambdaLogger log = AbstractLambdaLogger.getLogger(DeviceBase.class);

    public static DeviceBase get(String id, int sdk) {
        if (!isHexDigits(id)) {
            synchronized (cache) {
                DeviceBase device = cache.get(id);

                if (device == null) {
                    cache.put(id, device = new AsyncDeviceSdkProbe(id, sdk));
                    return device;
                } else {
                    return device;
                }
            }
        } else {
            return new AsyncDeviceSdkProbe(id, sdk);
        }
    }

    public abstract boolean isAvailable();

    public abstract int getSdk();

    public static boolean isHexDigits(String id) {
        final String digits = "0123456789ABCDEF";
        // True only when the whole id equals this string, ignoring case: "0123456789abcdef" gives
        // true and "A1" gives false.
        return digits.equalsIgnoreCase(id);
    }
}
