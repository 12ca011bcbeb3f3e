/*
 * Models an application as a test object described by name, path and cloud properties, and turns
 * test-step calls into controller requests. forNameAndPath builds the property set and turns a
 * "cloud:" prefix on the name into the cloud flag. getAppNameORPath then picks the string that
 * identifies the app. launch and install pass that string to the controller, while uninstall,
 * close and clearData pass the package name cut from the name property. GetApplicationData finds
 * the matching entry in the application manager's list and returns its fields as JSON.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.DeviceType;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.app.ApplicationManager;
import com.google.gson.Gson;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Represent Micclass: MApplication.
 */
@Component
public class MApplication extends AbstractTestableObject {
	
	private static final Logger log = Logger.getLogger(MApplication.class);
	/**
	 * Fixed at construction from the "cloud" property; getApplicationObject only accepts manager
	 * entries whose cloud flag equals it.
	 */
	private final boolean cloudApp;

    public MApplication(String name, Collection<Property> properties) {
		super(name, properties, null);
		// Boolean.TRUE.equals leaves the flag false when the property is missing or holds a
		// non-Boolean value such as the string "true".
		if (Boolean.TRUE.equals(getDescriptionPropertyValue("cloud"))) {
			cloudApp = true;
		} else {
			cloudApp = false;
		}
	}
	
	@Override
	protected ObjectID generateObjectID() {
		// The id name comes only from the name property and the device name only from the path
		// property; either is null when that property is absent or empty.
		return ObjectID.getObjectIDBuilder().setIdType(ObjectID.IdType.MAPPLICATION).
				setIdName(getAppNameORPath(getDescriptionProperties(),true)).
				setDeviceName(getAppNameORPath(getDescriptionProperties(),false)).build();
	}

	public static MApplication forNameAndPath(String name, String path) {
		Set<Property> properties = new HashSet<Property>();		
		if (name != null) {
			// For example "cloud:com.x.app" stores cloud=true and name "com.x.app". When name is
			// null no cloud property is added at all, so cloudApp ends up false.
			if (name.startsWith("cloud:")) {
				properties.add(new Property("cloud", true, MApplication.class));
				name = name.substring("cloud:".length());
			} else {
				properties.add(new Property("cloud", false, MApplication.class));
			}
			properties.add(new Property("name", name, MApplication.class));
		}
		if (path != null) {
			properties.add(new Property("path", path, MApplication.class));
		}
		// The object name is the name if it is non-empty, else the path, else null.
		return new MApplication(getAppNameORPath(properties), properties);
	}
	
	public String getAppNameORPath() {
		return getAppNameORPath(descriptionPropMap.values());
	}
	
	public static String getAppNameORPath(Collection<Property> properties) {
		return getAppNameORPath(properties, null);
	}
	
	/**
	 * Picks the application name or path from the given properties.
	 * @param properties Properties containing name/path properties.
	 * @param preferName true to look at the name only, false to look at the path only, null to prefer the name over the path.
	 * @return Return the application name unless empty otherwise return path otherwise return null.
	 */
	public static String getAppNameORPath(Collection<Property> properties, Boolean preferName) {
		String appPath = null;
		// Under null or true a non-empty name returns at once, while a path is only remembered, so
		// the name wins whatever the order. If several path properties are present, the last one
		// wins.
		for (Property property : properties) {
			if (property.getName().equals("name") && property.getValue() instanceof String && !((String)property.getValue()).isEmpty() && (preferName==null||preferName)) {
				return (String) property.getValue();
			} else if (property.getName().equals("path") && property.getValue() instanceof String && !((String)property.getValue()).isEmpty() && (preferName==null||!preferName)) {
				appPath = (String) property.getValue();
			}
		}
		return appPath;
	}
	
	public String getPackageName() {
		String packageName = null;
		// A null or empty name leaves packageName null, which ends in the InternalException below.
		if (getDescriptionProperty("name").getValue()==null||getDescriptionProperty("name").getValue().toString().isEmpty()) {
			// no usable name, packageName stays null
		} else {
			packageName = getDescriptionProperty("name").getValue().toString();
		}
		// A name of the form "package/.Activity" is cut before "/.", so "com.a.b/.Main" gives
		// "com.a.b".
		if (packageName!=null && packageName.contains("/.")) {
			packageName = packageName.substring(0, packageName.indexOf("/."));
		}
		if (packageName==null) {
			throw new InternalException(null, "Cannot get package name. Application name is not specified.", InternalException.USER_INPUT_ERROR);
		}
		return packageName;
	}
	
	private AppItem getApplicationObject() {
		String appName = (String) getDescriptionPropertyValue("name");
		DeviceType deviceOSType = getDescriptionProperty("name").getDeviceType();
		// Names containing a colon, such as the "chrome:" form checked in launch, have no manager
		// entry and are refused.
		if (appName == null || appName.contains(":"))
		{
			throw new InternalException(null, "Can't get Application Object for this type of MApplication.", InternalException.USER_INPUT_ERROR);
		}
		AppItem application = null;
		// The first entry that matches is used, and later ones are ignored.
		for(AppItem iterator :ApplicationManager.getInstance().getApplications(true)) {
			DeviceType itemDeviceType = iterator.getType();
			// Manager entries typed IOS are compared as IOS_APP, so a name typed IOS_APP matches
			// them.
			if (itemDeviceType == DeviceType.IOS) {
				itemDeviceType = DeviceType.IOS_APP;
			}
			// A null or UNKNOWN device type on the name matches any entry type. The name may equal
			// the entry's app name or name, or start with its package name, so "com.a.b/.Main"
			// matches package "com.a.b".
			if ((deviceOSType == null || deviceOSType == DeviceType.UNKNOWN || deviceOSType == itemDeviceType) && cloudApp == iterator.isCloudApp() &&
					(appName.equals(iterator.getAppName())||appName.equals(iterator.getName()) || 
					appName.startsWith(iterator.getPackageName()))) {
				application = iterator;
				break;
			}
		}
		if (application==null) {
			String message = String.format("Can't get Application data for: OS: %s, name: %s, cloud: %s. Application not found in Application Manager.", 
					deviceOSType, appName, cloudApp);
			throw new InternalException(null, message, InternalException.USER_INPUT_ERROR);
		}
		return application;
	}
	
	/**
	 * Static table of the description properties this class declares, each with its value type and
	 * a flag.
	 */
	private static Map<String, PropertyMeta> propertiesMeta = new HashMap<String, PropertyMeta>();
	static {
		propertiesMeta.put("micclass", new PropertyMeta("micclass", VariantType.String, false));
		propertiesMeta.put("name", new PropertyMeta("name", VariantType.String, true));
		propertiesMeta.put("path", new PropertyMeta("path", VariantType.String, true));
		propertiesMeta.put("cloud", new PropertyMeta("cloud", VariantType.Boolean, true));
	}
	
	@FunctionMeta(returnType=VariantType.String, description="Get an application data map, containing the application version, package / bundle name etc.")
    public Map<String, Object> GetApplicationData(ControllerInterface ci) {
        AppItem application = getApplicationObject();
        Map<String, String> applicationDataMap = new HashMap<String, String>();
        applicationDataMap.put("version_name", application.getVersionName());
        // Concatenating with "" turns a null value into the text "null" for this field and the
        // others built the same way.
        applicationDataMap.put("version_number", application.getVersion()+"");
        applicationDataMap.put("bundle_identifier", application.getBundleIdentifier());
        String mainActivity = application.getMainActivity();
        // A relative activity loses its leading dot, so ".MainActivity" becomes "MainActivity".
        if (mainActivity!=null && mainActivity.startsWith(".")) {
        	mainActivity = mainActivity.substring(1);
        }
        applicationDataMap.put("main_activity", mainActivity);
        applicationDataMap.put("package_name", application.getPackageName());
        applicationDataMap.put("instrumentation_file", application.getInstrumentationFile()+"");
        applicationDataMap.put("product_id", application.getProductId());
        applicationDataMap.put("name", application.getName()+"");
        applicationDataMap.put("user_comment", application.getLabel());
        applicationDataMap.put("file", application.getFile()+"");
        applicationDataMap.put("device_type", application.getType()+"");
        // The whole map travels as one JSON string under the "appdata" key.
        String appDataJson = new Gson().toJson(applicationDataMap);
        return QtpAddinControllerHelper.buildSimpleResponseMap("appdata", appDataJson);
    }
	
	@FunctionMeta(returnType=VariantType.Void, description="Launch the application or the URL on the focused device")
	public Map<String, Object> launch(ControllerInterface ci, 
			@ArgMeta(name="Instrumented", isMandatory=false, defaultValue="true") Boolean instrumented,
			@ArgMeta(name="StopIfRunning", isMandatory=false, defaultValue="false") Boolean StopIfRunning) {
		// The launch always runs first; the Chrome check below can only replace its response with
		// an error afterwards.
		Map<String, Object> response = (Map<String, Object>) ci.launch(getAppNameORPath(), instrumented, StopIfRunning);
		// The script yields the Chrome major version parsed from the user agent, or false when the
		// agent has no Chrome or Chromium token.
		String verifyChromeVer = "function getChromeVersion() { " +
				"   var raw = navigator.userAgent.match(/Chrom(e|ium)\\/([0-9]+)\\./); " +
				"   return raw ? parseInt(raw[2], 10) : false;" +
				"}" +
				"result = getChromeVersion();";
		try {
			if (getAppNameORPath().startsWith("chrome:")) {
				String version = (String)ci.hybridRunJavascript("", 0, verifyChromeVer).get("text");
				// A result of "false" or "38" gives the error, while "39" passes.
				if (version.equals("false")||Double.parseDouble(version)<=38) {
					return QtpAddinControllerHelper.buildErrorMessageMap("Your chrome version is too old. Please install chrome v39 or higher.");
				}
			}
		} catch (Exception e) {
			// Any failure during the check, such as a missing or non-numeric text, is only logged,
			// and the launch response is returned unchanged.
			log.warn("Could not verify chrome version", e);
		}
		return response;
	}
	
	@FunctionMeta(returnType=VariantType.Void, description="Install the application by package name or from the path on the focused device.\n" +
			"If both path and name propertiesBy default, prefer ")
	public Map<String, Object> install(ControllerInterface ci,
			@ArgMeta(name="Sign", isMandatory=false, defaultValue="true") Boolean sign,
			@ArgMeta(name="Upgrade", isMandatory=false, defaultValue="false") Boolean upgrade,
			@ArgMeta(name="FromPath", isMandatory=false, defaultValue="false") Boolean fromPath) {
		String app;
		if (fromPath) {
			// Looks at the path only. The other branch prefers the name and falls back to the
			// path.
			app = getAppNameORPath(getDescriptionProperties(),false); //must specify a path
			if (app==null) {
				return QtpAddinControllerHelper.buildErrorMessageMap("Application path property must be specified.");
			}
		} else {
			app = getAppNameORPath(); //must specify app name or path
			if (app==null) {
				return QtpAddinControllerHelper.buildErrorMessageMap("Application property must be specified (one of path or name).");
			}
		}
		return (Map<String, Object>) ci.install(app, sign, upgrade);
	}
	
	@FunctionMeta(returnType=VariantType.Void, description="Uninstall the application by package name from the focused device")
	public Map<String, Object> uninstall(ControllerInterface ci) {
		// Here, as in close and clearData, a missing name raises InternalException from
		// getPackageName instead of returning an error map as install does.
		return (Map<String, Object>) ci.uninstall(getPackageName());
	}
	
	@FunctionMeta(returnType=VariantType.Void, description="Close the application on the focused device")
	public Map<String, Object> close(ControllerInterface ci) {
		return (Map<String, Object>) ci.applicationClose(getPackageName());
	}
	
	@FunctionMeta(returnType=VariantType.Void, description="Clear the application data from the focused device")
	public Map<String, Object> clearData(ControllerInterface ci) {
		return (Map<String, Object>) ci.applicationClearData(getPackageName());
	}

	@Override
	public ITestable getParent() {
		// The application is a top-level object with no parent and no screen rectangle.
		return null;
	}

	@Override
	public tagRECT getRectangle() {
		return null;
	}
	
	/**
	 * Returns the last dot-separated segment, so "com.a.Main" gives "Main", and a string without
	 * dots comes back unchanged.
	 */
	public static String getActivityFromName(String m) {
		if (!m.contains(".")) {
			return m;
		}
		// Pattern.quote is needed because split takes a regex, where a bare "." matches any
		// character.
		String[] split = m.split(Pattern.quote("."));
		return split[split.length - 1];
	}	
	
}
