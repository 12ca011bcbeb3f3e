/*
 * Collects static helpers for device handling: three-tier setting lookup, iOS bridge host
 * resolution, Android category detection, platform naming, and conversion of cloud-server device
 * sets into id-keyed maps. The only mutable shared state is the bridge host and browserPackage,
 * both settled by static blocks when the class loads. Class loading needs ProjectModel to already
 * hold a project, because the first static block dereferences it.
 */
package com.torlelin.device;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidProp;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.agent.cloudagent.CloudDeviceEntry;
import com.torlelin.imagestudio.model.ProjectModel;
import com.google.common.base.Joiner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class DeviceUtils {

   public static final String iosPrefix = "ios:";
   public static final String iosAppPrefix = "ios_app:";
   private static Logger _log = Logger.getLogger(DeviceUtils.class);
   /**
    * Default bridge address, replaced in the static block below when the project property is set.
    */
   private static String bridgeHost = "127.0.0.1";


   static {
      // Runs once at class load; getProject() must already return a project here, or initialising
      // DeviceUtils throws.
      String propertyHost = ProjectModel.getInstance().getProject().getProperty("ios.bridge.host");
      if (propertyHost != null) {
         bridgeHost = propertyHost;
      }
   }

   public static final int defaultQuality = 90;
   public static final int maxQuality = 100;
   protected static final String browserIpaName = ProductConfig.onlyMode ? "BrowserO.ipa": "Browser.ipa";
   protected static final String eriBankIpaName = "EriBank.ipa";
   public static String eriBankPackage = "com.torlelin.ExperiBank";
   /**
    * The onlyMode choice made here is overridden by the later static block, which runs after this
    * initializer, so browserPackage always ends up as the standard package while browserIpaName
    * keeps its mode-dependent name.
    */
   public static String browserPackage = ProductConfig.onlyMode ? "com.torlelin.BrowserO" : "com.torlelin.Browser";

   static {
      // the standard browser package is used whatever the mode
      browserPackage = "com.torlelin.Browser";
   }

   public static final String			nonInstrumentedModeOption			= "enable-non-instrumented-mode";
   public static final String			noFullControlOption					= "no.full.control";
   public static final String			textEffectsWindowClass				= "UITextEffectsWindow";
   public static final String			keyboardClass						= "UIAKeyboard";
   public static final String			windowClass							= "UIWindow";
   public static final int				maxRetries							= 10;
   public static final long			oneSecondMillis						= 1000;
   public static final int				retryCount							= 10;

   public static final String unsupportedOptionMessage = "This option is not supported on this device";

   public static final int zeroValue = 0;

   public static final String			xapExtension				= ".xap";

   public static final String			appxExtension				= ".appx";
   public static final String			appxBundleExtension			= ".appxbundle";


	public static final String wpPrefix = "wp:", wpEmulatorPrefix = "__wp_emulator.";

	public static final int defaultPort = 31343, secondaryPort = 31213;

	public static final String vPath = "/v", vuPath = "/vu", vsPath = "/vs", quitPath = "/q", localHost = "127.0.0.1";

	/**
	 * Creates the apk folder under the configuration location on first use; the mkdirs result is
	 * not checked, so the returned File may still not exist.
	 */
	public static File getApkDirectory() {
		File apkDir = new File(AppConfiguration.getConfigurationFile(), "apk");
		if (!apkDir.exists()) {
			apkDir.mkdirs();
		}
		return apkDir;
	}

	/**
	 * Unlike getApkDirectory, this does not create the folder.
	 */
	public static File getOriginalApksDirectory() {
		return new File(AppConfiguration.getConfigurationFile(), "original-apks");
	}

	/**
	 * Depth-first search for the first path whose name ends in .app, starting with the given file
	 * itself, returning null if none is found. The argument must be a directory or a .app path;
	 * recursion only descends into directories.
	 */
	public static File findAppBundle(File file) {
		if (file.getName().endsWith(".app")) {
			return file;
		}
		for (File f : file.listFiles()) {
			if (f.isDirectory()) {
				File res = findAppBundle(f);
				if (res != null) {
					return res;
				}
			}
		}
		return null;
	}

	/**
	 * Any host starting with usb in any case, for example "USB:1", is redirected to the bridge
	 * host; other hosts are returned unchanged.
	 */
	public static String resolveHost(String host) {
        return host.toLowerCase().startsWith("usb") ? bridgeHost : host;
	}

	/**
	 * Matches the characteristics property case-insensitively in priority order: tablet, then
	 * watch, then phone or default; nosdcard alone is also treated as a phone. For example
	 * "tablet,nosdcard" yields TABLET because tablet is checked first, and a missing property or
	 * controller yields UNKNOWN.
	 */
	public static DeviceCategory getPhoneCategory(AndroidDevice deviceController) {
		if (deviceController == null)
			return DeviceCategory.UNKNOWN;
		String res = deviceController.getProperty(AndroidProp.CHARACTERISTICS.get());
		if (res == null) {
			return DeviceCategory.UNKNOWN;
		} else if (res.toLowerCase().contains("tablet")) {
			return DeviceCategory.TABLET;
		} else if (res.toLowerCase().contains("watch")) {
			return DeviceCategory.WATCH;
		} else if (res.toLowerCase().contains("phone") || res.toLowerCase().contains("default")) {
			return DeviceCategory.PHONE;
		} else if (res.toLowerCase().contains("nosdcard")) {
			_log.debug("Get nosdcard device category, Will assume phone device");
			return DeviceCategory.PHONE;
		}
		return DeviceCategory.UNKNOWN;
	}

	/**
	 * Groups both iOS types under one name and WINDOWS with WP8; DUMMY, VNC and UNKNOWN fall to
	 * "Unknown". A null type throws NullPointerException from the switch.
	 */
	public static String getPlatformName(DeviceType type) {
		switch (type) {
		case ANDROID:
			return "Android";
		case IOS:
		case IOS_APP:
			return "iOS";
		case WINDOWS:
		case WP8:
			return "Windows Phone";
		case BB:
			return "BlackBerry";
		default:
			return "Unknown";

		}
	}

	/**
	 * Looks up key in three tiers and stops at the first non-null value: a project property
	 * prefixed by the device description, a stored application property prefixed by the serial
	 * number, then a project property prefixed by default. For example key quality on serial ABC
	 * tries <description>.quality, ABC.quality, then default.quality, and returns null if all
	 * three are missing.
	 */
	public static String readDeviceSetting(AbstractDeviceInfo deviceController,
			String key, boolean log) {
		String setting = ProjectModel.getInstance().getProject().getProperty(
				deviceController.description() + "." + key);
		if (setting != null && log) {
			_log.debug(deviceController.description() + "." + key + setting);
		}
		if (setting == null) {
			setting = AppConfiguration.getInstance2().getStoredProperty(
					deviceController.getSerialNumber() + "." + key);
			if (setting != null && log) {
				_log.debug(deviceController.description() + "." + key + "="
						+ setting);
			}
		}
		if (setting == null) {
			setting = ProjectModel.getInstance().getProject().getProperty(
					"default." + key);
			if (setting != null && log) {
				_log.debug("default." + key + "=" + setting);
			}
		}
		return setting;
	}


	/**
	 * Returns an empty map when host is null; otherwise it builds a DeviceInfo for each cloud
	 * device, pairs the two into a CloudDeviceEntry for that host, and keys the result by the
	 * entry's device id. Two entries with the same id make Collectors.toMap throw
	 * IllegalStateException.
	 */
	public static Map<String, CloudDeviceEntry> toDeviceMap(Set<CloudServerDeviceInfo> devices, String host) {
		if (host == null) {
			return new HashMap<>();
		}

        return devices.stream()
                .collect(Collectors.toMap(k -> k, getCloudServerDeviceInfo()))
				.entrySet()
				.stream()
				.map(deviceInfo -> createDeviceEntry(host, deviceInfo
						.getKey(), deviceInfo.getValue()))
				.collect(Collectors.toMap(CloudDeviceEntry::getDeviceId, Function.identity()));
	}

    private static Function<CloudServerDeviceInfo, DeviceInfo>
    getCloudServerDeviceInfo() {
        // The DeviceInfo gets a null first argument and takes only the id and type from the cloud
        // record.
        return v -> new DeviceInfo(null, v.getDeviceId(), v.getDeviceType());
    }

    public static CloudDeviceEntry createDeviceEntry(String host,
			CloudServerDeviceInfo deviceInfo, DeviceInfo info) {
		return new CloudDeviceEntry(info, null, deviceInfo, host);
	}

	/**
	 * Duplicate device ids make this throw IllegalStateException rather than keeping one entry.
	 */
	public static Map<String, CloudServerDeviceInfo> indexDevicesById(Set<CloudServerDeviceInfo> devices) {
		return devices.stream().collect(Collectors.toMap(CloudServerDeviceInfo::getDeviceId, Function.identity()));
	}

	public static String[] getSimNames(List<CloudServerSim> allSims) {
		return allSims.stream().map(CloudServerSim::getName).toArray(String[]::new);
	}

	public static String joinSimNames(List<CloudServerSim> sims) {
		// Joins names with a comma and a space, so names A and B give "A, B"; an empty list gives
		// an empty string.
		return Joiner.on(", ").join(sims.stream().map(CloudServerSim::getName).iterator());
	}

	/**
	 * Online, unauthorized and error devices count as usable, as do offline devices that still
	 * report an owner host. Matching is case-sensitive, so any other spelling or status is
	 * rejected, and a null status throws NullPointerException.
	 */
	public static boolean isDeviceUsable(CloudServerDeviceInfo pd) {
		return pd.getDeviceStatus().equals("online") || pd.getDeviceStatus().equals("unauthorized") || pd.getDeviceStatus().equals("error") || isOfflineOwned(pd);
	}

	private static boolean isOfflineOwned(CloudServerDeviceInfo pd) {
		return pd.getDeviceStatus().equals("offline") && pd.getOwnerHost() != null;
	}

	public static boolean isIosDevice(DeviceControl deviceControl) {
		return deviceControl.getDeviceType() == DeviceType.IOS ||
                deviceControl.getDeviceType() == DeviceType.IOS_APP;
	}

	/**
	 * Types are in the same family when they are equal or when both are iOS variants; ANDROID and
	 * BB, for example, are not.
	 */
	public static boolean sameFamily(DeviceType firstType, DeviceType
			secondType) {
		return firstType == secondType || (isIosType(firstType) && isIosType
				(secondType));
	}

    public static boolean isIosType(DeviceType deviceType) {
        return deviceType == DeviceType.IOS || deviceType == DeviceType
                .IOS_APP;
    }

    /**
     * Watches are excluded only in manual mode; outside manual mode every device passes.
     */
    public static boolean isNotWatch(CloudServerDeviceInfo pd) {
		return !ProductConfig.isManualMode() || DeviceCategory.toDeviceCategory(pd.getDeviceCategory()) != DeviceCategory.WATCH;
	}

	public static String getRemoteHost(String serialNumber) {
		String host = null;
		Device device = DeviceManager.getInstance().findDevice(serialNumber);
		if (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().isRemote()) {
			host = device.getDeviceInfo().getUniqueId();
			if (host.contains(":")) {
				host = host.split(":")[0];
			}
		}
		return host;
	}
}
