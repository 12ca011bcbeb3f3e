/*
 * Static helpers around AppItem that derive identifiers, display names and file extensions by
 * device type, build items from cloud records or as placeholder and browser entries, and order app
 * lists. compare, used by APP_ORDER, works in stages: in ProductConfig.onlyMode it puts
 * placeholder and browser items first, then sorts by DeviceType ordinal, then cloud before local,
 * then by display name. Lookups read ApplicationManager's shared singleton. checkUrlForDevice
 * decides whether a URL or browser name can be opened on a device, and throws InternalException
 * with a reason when it cannot.
 */
package com.torlelin.imagestudio.app;

import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.Architecture;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.IosDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appium.AppiumCapabilitiesManager;
import com.torlelin.image.agent.appium.AppiumCapability;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Comparator;

import org.apache.commons.lang3.text.WordUtils;

public class AppUtils {

	public static final String NO_APP_NAME = "no.app";
	public static final Comparator<AppItem> APP_ORDER = (o1, o2) -> compare(o1, o2);
	/**
	 * Sorts by creation time, descending; cloud items without a creation time hold -1 and so end
	 * last.
	 */
	public static final Comparator<AppItem> NEWEST_FIRST = (o1, o2) -> Long.compare(o2.getCreationTime(), o1.getCreationTime());
	public static final String CHROME = "Chrome";
	public static final String SAFARI = "Safari";
	
	public static boolean isIos(AppItem app) {
		return app != null && (app.getType() == DeviceType.IOS || app.getType() == DeviceType.IOS_APP);
	}
	/**
	 * Android and both iOS types use the package name, WP8 uses toString, and any other type uses
	 * the item's name.
	 */
	public static String getAppIdentifier(AppItem app) {
		switch (app.getType()) {
		case ANDROID:
			return app.getPackageName();
		case IOS:
		case IOS_APP:
			return app.getPackageName();
		case WP8:
			return app.toString();
		    default:
			return app.getName();
		}
	}

	/**
	 * Linear scan that matches on toString rather than on the name field; an id of -1 accepts any
	 * id, so the first match in manager order wins.
	 */
	public static AppItem findApp(String name, long id) {
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		int applicationCount = applicationManager.getApplicationCount();
		for (int j = 0; j < applicationCount; j++) {
			AppItem app = applicationManager.getApplication(j);
			if ((app != null) && app.toString().equals(name) && ((id == -1) || (id == app.getId()))) {
				return app;
			}
		}
		return null;
	}

	public static String getFileExtension(AppItem appItem) {
		// Switching on a null enum throws NullPointerException, so a null type is turned into an
		// InternalException before the switch.
		if (appItem.getType() == null) {
	    	throw new InternalException(null, "Unsupported device type " + appItem.getType(),
				    InternalException.INTERNAL_ERROR);
	    }
		switch (appItem.getType()) {
		case BB:
		    return ".cod";
		case ANDROID:
			return ".apk";
		case IOS:
		case IOS_APP:
			// An app bundle maps to ".app", anything else of an iOS type to ".ipa".
			return appItem.isAppBundle() ? ".app" : ".ipa";
		case WP8:
			return ".xap";
		default:
			throw new InternalException(null, "Unsupported device type " + appItem.getType(),
					    InternalException.INTERNAL_ERROR);
		   
		}	
	}
	
	/**
	 * Needs both the "a." prefix and the ".apk" suffix, e.g. "a.demo.apk" passes but "demo.apk"
	 * does not.
	 */
	public static boolean isApkFile(File file){
		return file.getName().endsWith(".apk") && file.getName().startsWith("a.");
   }
   
   public static boolean isWpEmulatorFile(File file){
		return file.getName().startsWith("__wp_emulator.");
   }
   
   /**
    * Replaces the last extension, e.g. "a.demo.apk" gives "a.demo.properties"; for a name without
    * a dot lastIndexOf returns -1 and substring throws.
    */
   public static String getPropertiesName(File file){
       return file.getName().substring(0, file.getName().lastIndexOf('.')) + ".properties";
   }
   
   public static String getFileExtensionOf(File file){
       // Keeps the dot, e.g. "x.tar.gz" gives ".gz"; a name without a dot throws.
       return file.getName().substring(file.getName().lastIndexOf("."));
   }
   
	public static DeviceType toDeviceType(CloudServerApplicationInfo cloudAppInfo) {
		if (cloudAppInfo.getOsType() == null) {
			return DeviceType.UNKNOWN;
		}
		// The OS strings match case-sensitively, so "Android" maps to UNKNOWN.
		switch (cloudAppInfo.getOsType()) {
		case "android":
			return DeviceType.ANDROID;
		case "ios":
			return DeviceType.IOS;
		case "Windows Phone":
			return DeviceType.WP8;
		default:
			return DeviceType.UNKNOWN;
		}
	}
	
	/**
	 * Example in onlyMode: "no.app" sorts before "Chrome", which sorts before every other app; two
	 * local items of the same type then compare by display name, ignoring case.
	 */
	public static int compare(AppItem app1, AppItem app2) {
		int priorityResult = compareByPriority(app1, app2);
		if (priorityResult != 0) {
			return priorityResult;
		}
		DeviceType t1 = app1.getType();
		DeviceType t2 = app2.getType();
		if (t1 == t2) {
			return compareCloudThenName(app1, app2);
		}
		return t1.ordinal() - t2.ordinal();
	}
	
	/**
	 * When both sides are browsers or both are placeholders this returns 0, so the later type and
	 * name ordering decides.
	 */
	private static int compareByPriority(AppItem app1, AppItem app2) {
		// Outside onlyMode priority never decides, so ordering falls to type, cloud flag and name.
		if (ProductConfig.onlyMode) {
			if (app1.getName().equals(NO_APP_NAME)) {
				return app2.getName().equals(NO_APP_NAME) ? 0 : -1;
			}
			if (app2.getName().equals(NO_APP_NAME)) {
				return 1;
			}
			if (isBrowser(app1)) {
				return isBrowser(app2) ? 0 : -1;
			}
			if (isBrowser(app2)) {
				return 1;
			}
		}
		return 0;
	}
	public static boolean isBrowser(AppItem app) {
		return app != null && app.getName() != null && isBrowserName(app.getName());
	}

	public static boolean isBrowserName(String name) {
		// Case-insensitive prefix test, so "chromebeta" or "Safari Preview" count as browsers; the
		// name must not be null, which isBrowser checks first.
		return name.toLowerCase().startsWith(CHROME.toLowerCase()) || name.toLowerCase().startsWith(SAFARI.toLowerCase());
	}
	
	private static int compareCloudThenName(AppItem app1, AppItem app2) {
		boolean cloud1 = app1.isCloudApp();
		boolean cloud2 = app2.isCloudApp();
		if (cloud1 == cloud2) {
			return getAppDisplayName(app1).compareToIgnoreCase(getAppDisplayName(app2));
		}
		// Within one type, cloud apps sort before local apps.
		return cloud1 ? -1 : 1;
	}
	
	public static AppItem getAppByName(String appName, long appId) {
		// An id of -1 means no id is known, so the lookup falls back to the name alone.
		if ((appId != -1)) {
			return ApplicationManager.getInstance().findApplicationById(appName, appId);
		}
		return ApplicationManager.getInstance().findApplication(appName);
	}
	
	/**
	 * iOS items are named by bundle identifier, Android and DUMMY items by package name, others by
	 * app name; any "cloud:" text is removed, e.g. "cloud:com.demo" shows as "com.demo".
	 */
	public static String getAppDisplayName(AppItem appItem){
	    if (appItem == null){
	        return "Unknown";
	    }
		String fullName = null;
		switch (appItem.getType()) {
		case ANDROID:
		case DUMMY:
			fullName = appItem.getPackageName();
			break;
		case IOS:
		case IOS_APP:
			fullName = appItem.getBundleIdentifier();
			break;
		default:
			fullName = appItem.getAppName();
		}
		if (fullName == null) {
			return "Unknown";
		}
		return fullName.replace("cloud:", "");	
	}

	public static AppItem fromCloudInfo(CloudServerApplicationInfo cloudAppInfo) {
		if (cloudAppInfo == null) {
			return null;
		}
		// Missing numeric fields become -1 through the helpers below; a missing cloud id therefore
		// equals the "any id" value used by findApp and getAppByName.
		AppItem appItem = new AppItem();
		appItem.setCloudApp(true);
		appItem.setAppName(cloudAppInfo.getName());
		
		appItem.setVersion(cloudAppInfo.getVersion());
		appItem.setMainActivity(cloudAppInfo.getMainActivity());		
		appItem.setPackageName(cloudAppInfo.getPackageName());
		
		appItem.setType(toDeviceType(cloudAppInfo));
		appItem.setCameraSupport(cloudAppInfo.getCameraSupport());
		appItem.setNotes(cloudAppInfo.getNotes());
		appItem.setFileSize(getFileSize(cloudAppInfo));
		appItem.setCreationTime(getCreationTime(cloudAppInfo));
		appItem.setId(getCloudId(cloudAppInfo));

		// The bundle identifier gets the cloud name, so getAppDisplayName shows that name for a
		// cloud iOS item; the cloud's own bundle identifier is stored separately.
		appItem.setBundleIdentifier(cloudAppInfo.getName());
		appItem.setCloudBundleIdentifier(cloudAppInfo.getBundleIdentifier());
		
		// A cloud item has no local file, injector id or icon.
		appItem.setFile(null);
		appItem.setInjectorId(null);
		appItem.setIconFile(null);
		
		return appItem;
	}

	private static long getCloudId(CloudServerApplicationInfo appInfo) {
		if(appInfo.getId() == null){
			return -1;
		}
		return appInfo.getId();
	}

	private static long getCreationTime(CloudServerApplicationInfo appInfo) {
		if(appInfo.getCreatedAt() == null){
			return -1;
		}
		return appInfo.getCreatedAt();
	}

	private static long getFileSize(CloudServerApplicationInfo appInfo) {
		if(appInfo.getFileSizeInBytes() == null){
			return -1;
		}
		return appInfo.getFileSizeInBytes();
	}
	
	public static boolean isKnownAppName(String downloadParam) {
		ApplicationManager appsMgr = ApplicationManager.getInstance();
		for (String option : appsMgr.getOptions()) {
			// Case-insensitive substring test: the parameter is known when it contains any option
			// listed by ApplicationManager.
			if (downloadParam.toLowerCase().contains(option.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * The placeholder carries NO_APP_NAME, which compareByPriority sorts first in onlyMode;
	 * Android stores the label as package name and other types as bundle identifier, matching the
	 * fields getAppDisplayName reads.
	 */
	public static AppItem createPlaceholderApp(DeviceType deviceType, boolean isSimulatorSet) {
		AppItem app = new AppItem();
		app.setAppName(NO_APP_NAME);
		app.setType(deviceType);
		app.setVersion("");
		if (deviceType == DeviceType.ANDROID) {
			app.setPackageName("No Application");
		} else {
			app.setBundleIdentifier("No Application");
		}
		// Only IOS_APP placeholders for a simulator get the i386 and x86_64 architectures.
		if (DeviceType.IOS_APP == deviceType && isSimulatorSet) {
			app.setArchitectures(ImmutableSet.of(Architecture.I386, Architecture.X86_64));
		}
		return app;
	}
	/**
	 * The name begins with Chrome, so isBrowser is true for this item and onlyMode ordering places
	 * it right after placeholders; the Safari item below works the same way.
	 */
	public static AppItem createChromeApp() {
		AppItem app = new AppItem();
		app.setAppName(CHROME);
		app.setType(DeviceType.ANDROID);
		app.setPackageName(CHROME);
		app.setVersion("");
		return app;
	}
	
	public static AppItem createSafariApp() {
		AppItem app = new AppItem();
		app.setAppName(SAFARI);
		app.setBundleIdentifier(SAFARI);
		app.setType(DeviceType.IOS);
		app.setVersion("");
		return app;
	}
	public static boolean checkUrlForDevice(String url, Device device) {
		if (url == null || device == null) {
			return false;
		}
		// http and https match case-sensitively, the experibrowser scheme in any case; such URLs
		// pass without any device check.
		boolean isUrl = (url.startsWith("http://") || url.startsWith("https://") || url.toLowerCase().startsWith("experibrowser:"));
		if(isUrl) {
			return true;
		}
		boolean isBrowser = (url.toLowerCase().startsWith("chrome:") || url.toLowerCase().startsWith("safari:")
                || url.toLowerCase().startsWith("chromebeta:") || url.toLowerCase().startsWith("xwalk:") || url.toLowerCase().startsWith("firefox:") || isBrowserName(url));
		
		if(!isBrowser){
			return false;
		}
		// Takes the text before the first colon, lowercased, e.g. "Firefox:home" gives "firefox";
		// a bare "chrome" has no colon and is kept whole.
		String browserName = WordUtils.capitalize(url.split(":", 2)[0]).toLowerCase();
		boolean isIosDevice = DeviceUtils.isIosDevice(device);
        boolean isAndroidDevice = device.getDeviceType() == DeviceType.ANDROID;
        // isBrowserName(url) also matches URLs starting with the chrome, chromebeta or safari
        // schemes, so in the test below only xwalk: and firefox: depend on device type and browser
        // support; e.g. "firefox:x" on an Android device passes only when browserSupported is
        // true.
        boolean browserSupported = device.isBrowserSupported();
        // A bare browser name ("chrome", "safari...") is accepted on any device. Browser support
        // is required for the Android and iOS scheme cases.
        if ((isAndroidDevice && isChromeFamily(browserName)) && browserSupported || (isIosDevice && browserName.equalsIgnoreCase("safari")) && browserSupported || isBrowserName(url)) {
            // Browser is valid for this device.
            return true;
        }
     // Browser is invalid for this device.
        String reason = browserName + " is not supported";
        if (isAndroidDevice) {
        	if(browserName.equalsIgnoreCase("safari")){
        		reason = browserName + " is not supported on Android devices ";
        	}else if (!browserSupported) {
            reason = browserName + " is not supported. Android Device must be version 4.1 or above.";
	        }
        } else if (isIosDevice) {
        	if(browserName.equalsIgnoreCase("chrome")){
        		reason = browserName + " is not supported on iOS devices";
        	}else if(((IosDevice)device).getMajorVersion() < 7){
        		reason = browserName + " is supported on iOS 7 (or higher) devices only";
        	}else if (((IosDevice)device).isNonInstrumentedMode()) {
                reason = browserName + " is not supported in this mode.\n" + "Make sure your device is connected via USB";
            } else {
                reason = browserName + " is not supported in this mode.\n" + "Make sure your device is set to enable non instrumented mode.";
            }
        } else if (device.getDeviceType() == DeviceType.BB) {
            reason = browserName + " is not supported in BlackBerry devices";
        } else if (device.getDeviceType() == DeviceType.WP8) {
            reason = browserName + " is not supported in Windows Phone devices";
        }

        // Every rejected browser URL ends here; the DEVICE_INTERACTION code marks it as a device
        // problem.
        throw new InternalException(null, reason, InternalException.DEVICE_INTERACTION);
	}
	/**
	 * Firefox is grouped with the Chrome variants: all four are allowed on Android when the device
	 * supports browsers.
	 */
	private static boolean isChromeFamily(String browserName) {
		return (browserName.equalsIgnoreCase("chrome") || browserName.equalsIgnoreCase("chromebeta") || browserName.equalsIgnoreCase("xwalk")|| browserName.equalsIgnoreCase("firefox"));
	}
	
	/**
	 * The key is toString plus ":" and the Appium URL capability when one is set, so one app with
	 * different URL capabilities gets distinct keys.
	 */
	public static String getAppKey(AppItem app) {
		String appKey = app.toString();
		Object appCapabilityValue = AppiumCapabilitiesManager.MANAGER.getAppCapabilityValue(app, AppiumCapability.URL);
		return appKey + ((appCapabilityValue == null) ? "" : ":" + appCapabilityValue);
    }
}
