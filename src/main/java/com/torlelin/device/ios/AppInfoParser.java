/*
 * Converts one plist dictionary of installed-app metadata into an AppInfo and appends it to the
 * caller's list; non-dictionary input adds nothing. String fields go through String.valueOf, so a
 * missing key is stored as the text "null". An app counts as debuggable only when its Entitlements
 * dictionary holds get-task-allow as a true NSNumber. URL schemes are gathered from the
 * CFBundleURLSchemes array of each dictionary in CFBundleURLTypes.
 */
package com.torlelin.device.ios;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.LinkedList;
import java.util.List;

public class AppInfoParser {

    public static void parseAppInfo(List<AppInfo> apps, NSObject o) {
        if (o instanceof NSDictionary) {
            NSDictionary d = (NSDictionary) o;
            String bundleIdentifier = String.valueOf(d.get("CFBundleIdentifier"));
            String bundleName = String.valueOf(d.get("CFBundleName"));
            String displayName = String.valueOf(d.get("CFBundleDisplayName"));
            String executableName = String.valueOf(d.get("CFBundleExecutable"));
            String path = String.valueOf(d.get("Path"));
            NSObject appEntitlements = d.get("Entitlements");
            NSObject debuggable = null;
            if (appEntitlements != null)
                debuggable = ((NSDictionary) appEntitlements).get("get-task-allow");
            boolean isDebuggable = (debuggable != null && debuggable instanceof NSNumber && ((NSNumber) debuggable).boolValue());
            String versionName = String.valueOf(d.get("CFBundleShortVersionString"));
            String versionCode = String.valueOf(d.get("CFBundleVersion"));
            Object appUrlTypeObject = d.get("CFBundleURLTypes");


            List<String> appSchemes = new LinkedList<>();
            if (appUrlTypeObject instanceof NSArray) {
                NSArray appUrlTypes = (NSArray) appUrlTypeObject;
                for (NSObject appType : appUrlTypes.getArray()) {
                    if (appType instanceof NSDictionary) {
                        NSObject schemes = ((NSDictionary) appType).get("CFBundleURLSchemes");
                        if (schemes instanceof NSArray) {
                            for (NSObject schemeObject : ((NSArray) schemes).getArray()) {
                                if (schemeObject != null) {
                                    // Each non-null scheme entry is cast to NSString, and only
                                    // non-null contents are kept.
                                    String scheme = ((NSString) schemeObject).getContent();
                                    if (scheme != null) {
                                        appSchemes.add(scheme);
                                    }
                                }

                            }
                        }
                    }

                }
            }
            apps.add(new AppInfo(bundleIdentifier, path, isDebuggable, versionName, appSchemes, bundleName, displayName, executableName, versionCode));
        }
    }
}
