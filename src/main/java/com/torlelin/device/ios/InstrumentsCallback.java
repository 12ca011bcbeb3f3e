/*
 * Receives messages from the native instruments connection for one device and turns app state
 * updates into foreground and background events. apply dispatches on the message code: code 7
 * payloads are parsed as keyed-archive property lists by handlePlist, and other messages go to the
 * connection's output handler or to the debug log. Parsed updates pass through isTrackedApp, which
 * reads and fills the displayNames and blacklistedBundles caches on InstrumentsConnection. Only
 * then is the connection's current bundle or process name updated and AppDetector notified. The
 * connection's closed flag reaches the native side through apply's return value.
 */
package com.torlelin.device.ios;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.torlelin.device.events.AppEvent;
import com.torlelin.device.events.AppState;
import com.torlelin.device.events.AppDetector;
import com.sun.jna.Pointer;

// The instruments callback for a given device.
// Will maintain maps for applications

class InstrumentsCallback implements ExperideviceLibrary.on_instruments_message {

    /**
     * Connection whose closed flag, output handler and current-app state this callback reads and
     * updates.
     */
    private final InstrumentsConnection device;

    InstrumentsCallback(InstrumentsConnection device) {
        this.device = device;
    }

    /**
     * Returns 0 to tell the native side the connection is closed and 1 to keep it running. When an
     * output handler is set, its result is returned as is, and a 0 from it also marks the
     * connection closed.
     */
    @Override
	public int apply(int what, Pointer line) {
		String newLine = null;
		if (line != null) {
			newLine = line.getString(0);
		}
		// Code 4 marks the connection closed but processing continues, so the message still
		// reaches the handler or log; without a handler, the return below then yields 0.
		if (what == 4) {
			InstrumentsConnection._log.info("Closing instruments connection");
			device.closed.set(true);
		}
		if (what == 7) {
			handlePlist(newLine);
		} else {
			MessageHandler handler = device.outputCallback;
			if (handler != null) {
				int result = handler.handle(what, newLine);
				if (result == 0) {
					device.closed.set(true);
				}
				return result;
			} else {
				// Without a handler, code 3 messages are dropped silently and all other codes go
				// to the debug log.
				if (what != 0x3) {
					InstrumentsConnection._log.debug("instruments [" + device.deviceId + "]: " + newLine);
				}
			}
		}
		return device.isClosed() ? 0 : 1;
	}

    /**
     * Any failure here, including a null line or a malformed archive, is logged and swallowed so
     * the native callback keeps running.
     */
    private void handlePlist(String plistString) {
        try {
            // Parse properties
            NSObject parse = PropertyListParser.parse(plistString.getBytes());
            if (parse != null && parse instanceof NSArray) {
                // Get the application state
                AppStateNotification appInfo = parseAppInfo((NSArray) parse);
                if (isTrackedApp(appInfo)) {
                    if (appInfo.isForeground()) {
                        final String bundleId = appInfo.getBundleId();
                        device.setCurrentBundleId(bundleId);
                        InstrumentsConnection._log.info("Detected frontmost app on "+device.deviceId+" : " + bundleId);
                        notifyForeground(appInfo, bundleId);
                    } else {
                        final String bundleId = appInfo.getBundleId();
                        device.setCurrentProcessName(bundleId);
                        if (bundleId != null && bundleId.equals(device.getCurrentBundleId())) {
                            device.setCurrentBundleId("com.apple.springboard");
                            notifyForeground(appInfo, "com.apple.springboard");
                        }
                        InstrumentsConnection._log.info("Detected background app on "+device.deviceId+" : " + bundleId);
                        notifyBackground(appInfo, bundleId);
                    }
                }
            }
        } catch (Exception e) {
            InstrumentsConnection._log.error("Error parsing plist.", e);
        }
    }

    private void notifyForeground(AppStateNotification appInfo, String bundleId) {
        // When springboard is reported after another app goes to background, appInfo still
        // describes that app, so a null pid is sent instead of its pid.
        Integer pid = "com.apple.springboard".equals(bundleId) ? null : appInfo.getPid();
        try {
            AppDetector.INSTANCE.onApplicationDidBecomeForeground(new AppEvent(bundleId, device.deviceId,
                    AppState.FOREGROUND, pid));
        } catch (Exception e) {
            InstrumentsConnection._log.warn("Failed to create DeviceAppEvent: ", e);
        }
    }

    private void notifyBackground(AppStateNotification appInfo, String bundleId) {
        Integer pid = "com.apple.springboard".equals(bundleId) ? null : appInfo.getPid();
        try {
            AppDetector.INSTANCE.onApplicationDidBecomeBackground(new AppEvent(bundleId, device.deviceId,
                    AppState.BACKGROUND, pid));
        } catch (Exception e) {
            InstrumentsConnection._log.warn("Failed to create DeviceAppEvent: ", e);
        }
    }

    /**
     * Decides whether an update concerns an installed app, keyed by lowercased bundle id: known
     * display names win, then the blacklist, then a lookup among user apps and then system apps. A
     * hit is cached in displayNames and fills in a missing app name; a miss is added to
     * blacklistedBundles so later updates skip the device query.
     */
    private boolean isTrackedApp(
            AppStateNotification appInfo) {
        if (appInfo == null || appInfo.bundleId == null || appInfo.foreground == null)
            return false;
        
        // Check the known applications cache to see if we have data about bundle
        if (InstrumentsConnection.displayNames.containsKey(appInfo.bundleId.toLowerCase())) {
            appInfo.setAppNameIfUnknown(InstrumentsConnection.displayNames.get(appInfo.bundleId.toLowerCase()));
            return true;
        }
        // If the bundle is in blacklist, return false.  
        if (InstrumentsConnection.blacklistedBundles.contains(appInfo.bundleId.toLowerCase()))
            return false;

        // Try to check if this application is installed user app.
        String byName = findAppName(appInfo, true);
        if (byName!=null) {
            InstrumentsConnection._log.debug(appInfo.bundleId
                    + " is found to be an application with appName "+byName+", consider adding it to the white list permanently.");
            InstrumentsConnection.displayNames.put(appInfo.bundleId.toLowerCase(), byName);
            appInfo.setAppNameIfUnknown(byName);
            return true;
        }
        // Try to check if this application is a system app.
        byName = findAppName(appInfo, false);
        if (byName!=null) {
            InstrumentsConnection._log.debug(appInfo.bundleId
                    + " is found to be an application with appName "+byName+", consider adding it to the white list permanently.");
            InstrumentsConnection.displayNames.put(appInfo.bundleId.toLowerCase(), byName);
            appInfo.setAppNameIfUnknown(byName);
            return true;
        }
                
        InstrumentsConnection._log.debug(appInfo.bundleId
                + " is not found to be an installed application, consider adding it to the black list permanently.");
        InstrumentsConnection.blacklistedBundles.add(appInfo.bundleId.toLowerCase());
        return false;
    }
    
    /**
     * Queries the device's installed apps (system apps when userApp is false) and returns the
     * bundle name of one whose id matches case-insensitively; any exception, including when none
     * matches, yields null.
     */
    private String findAppName(AppStateNotification appInfo, boolean userApp) {
    	try {
	        return DeviceUtils.getInstalledApplications(device.deviceId, !userApp).stream().filter(
				(e) -> e.getBundleId()!=null && e.getBundleId().equalsIgnoreCase(appInfo.bundleId)	
        	).findAny().orElse(null).getBundleName();
    	} catch (Exception e) {
    		return null;
    	}
    }

    /**
     * Index 1 of the archive's object list is expected to hold the root dictionary; anything else
     * yields null, which isTrackedApp rejects.
     */
    private AppStateNotification parseAppInfo(NSArray array) {
        NSObject appInfo = array.objectAtIndex(1);
        if (appInfo instanceof NSDictionary) {
            return decodeAppInfo(array, (NSDictionary) appInfo);
        } else {
            return null;
        }

    }

    /**
     * Decodes an NSKeyedArchiver-style dictionary: NS.keys and NS.objects are parallel arrays of
     * CF$UID references, each an index into the top-level object list. For example, a key
     * reference of 5 and a value reference of 9 read the key name from array[5] and its value from
     * array[9]. Unknown keys are ignored; unexpected element types throw a ClassCastException that
     * handlePlist catches.
     */
    private AppStateNotification decodeAppInfo(NSArray array, NSDictionary appInfo) {
        String bundleId = null;
        String appName = null;
        String processName = null;
        // Defaults to background, so an update without a recognised elevated_state_description is
        // reported as a background event.
        Boolean isForegroundApp = false;
        Integer pid = null;

        NSObject objects = appInfo.objectForKey("NS.objects");
        NSObject keys = appInfo.objectForKey("NS.keys");
        if (objects instanceof NSArray && keys instanceof NSArray) {

            NSArray objectsArray = (NSArray) objects;
            NSArray keysArray = (NSArray) keys;

            for (int i = 0; i < keysArray.count(); i++) {
                NSDictionary keyDict = (NSDictionary) keysArray.objectAtIndex(i);
                NSDictionary valueDict = (NSDictionary) objectsArray.objectAtIndex(i);

                // Get key
                NSNumber keyReference = (NSNumber) keyDict.objectForKey("CF$UID");
                NSObject keyObject = array.objectAtIndex(keyReference.intValue());
                String key = ((NSString) keyObject).getContent();

                // Get value
                NSNumber valueReference = (NSNumber) valueDict.objectForKey("CF$UID");
                NSObject value = array.objectAtIndex(valueReference.intValue());
                if ("appName".equals(key) && value instanceof NSString) {
                    appName = ((NSString) value).getContent();
                } else if ("elevated_state_description".equals(key) && value instanceof NSString) {
                    String event = ((NSString) value).getContent();
                    if ("Foreground Running".equalsIgnoreCase(event)) {
                        isForegroundApp = true;
                    } else if ("Background Running".equalsIgnoreCase(event)) {
                        isForegroundApp = false;
                    }
                } else if ("displayID".equals(key) && value instanceof NSString) {
                    bundleId = ((NSString) value).getContent();
                } else if ("pid".equals(key) && value instanceof NSNumber) {
                    pid = ((NSNumber) value).intValue();
                } else if ("execName".equals(key) && value instanceof NSString) {
                    processName = ((NSString) value).getContent();
                }
            }
        }

        return new AppStateNotification(bundleId, isForegroundApp, pid, appName, processName);
    }
}
