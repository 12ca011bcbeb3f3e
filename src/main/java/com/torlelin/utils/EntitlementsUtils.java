/*
 * Rewrites an app's entitlements plist for a new team identifier and merges it into a provisioning
 * profile plist. fixEntitlements parses both texts and reads the old identifier from the app's
 * team-identifier entry. It then passes both dictionaries to mergeEntitlements, which builds a
 * keychain-access-groups array from the app's groups with the old identifier replaced, followed by
 * the profile's own groups. That array is stored into the profile dictionary, which is serialized
 * back to XML. Invalid or missing inputs end in an InternalException with INTERNAL_ERROR.
 */
package com.torlelin.utils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.torlelin.image.agent.InternalException;

import org.apache.log4j.Logger;

/**
 * Class is used to replace team identifier in entitlements with a new team identifier
 */
public final class EntitlementsUtils
{
    private EntitlementsUtils() {}

    private static Logger _log = Logger.getLogger(EntitlementsUtils.class);
    public final static String keychainGroupsKey = "keychain-access-groups";
    public final static String teamIdKey = "com.apple.developer.team-identifier";

    private static void validateParams(String src, String oldTeamId, String newTeamId) {
        // Rejects null or empty strings; callers also pass other strings in these positions, such
        // as the provisioning profile text from fixEntitlements.
        if (src == null || src.isEmpty() || oldTeamId == null || oldTeamId.isEmpty() || newTeamId == null
            || newTeamId.isEmpty())
            throw new InternalException(null, "Params are null or empty", InternalException.INTERNAL_ERROR);
    }

    private static void validateObjects(NSObject obj1, NSObject obj2, String oldTeamId, String newTeamId) {
        if (obj1 == null || obj2 == null || oldTeamId == null || oldTeamId.isEmpty() || newTeamId == null
            || newTeamId.isEmpty())
            throw new InternalException(null, "Params are null or empty", InternalException.INTERNAL_ERROR);

    }

    public static NSObject getKeychainAccessGroups(NSDictionary dictionary) {
        if (dictionary == null)
            throw new InternalException(null, "Dictionary is null", InternalException.INTERNAL_ERROR);
        // A null lookup result is not rejected here; mergeKeychainGroups rejects it through
        // validateObjects.
        return PlistUtils.findValueByKey(dictionary, keychainGroupsKey, BoundsMode.Min);
    }

    /**
     * Returns the provisioning profile, carrying the merged keychain groups, as an XML plist
     * string; the dictionary parsed from appEntitlements is only read.
     */
    public static String fixEntitlements(String appEntitlements, String provisionProfile, String newTeamId) {
        _log.debug("Trying to fix entiltelments");
        validateParams(appEntitlements, provisionProfile, newTeamId);

        NSDictionary appDict = PlistUtils.parsePlist(appEntitlements);
        NSObject teamId = appDict.get(teamIdKey);

        // Only an NSString value is accepted; a missing entry or one of another type leaves
        // oldTeamId null and aborts.
        String oldTeamId = null;
        if (teamId instanceof NSString) {
            oldTeamId = ((NSString) teamId).getContent();
        }
        if (oldTeamId == null)
            throw new InternalException(null, "Failed to get teamId", InternalException.INTERNAL_ERROR);
        NSDictionary provisionDict = PlistUtils.parsePlist(provisionProfile);

        NSDictionary newProvisionDict = mergeEntitlements(appDict, provisionDict, oldTeamId, newTeamId);
        return newProvisionDict.toXMLPropertyList();
    }

    /**
     * Mutates provisionDict in place and returns the same instance.
     */
    private static NSDictionary mergeEntitlements(NSDictionary appDict, NSDictionary provisionDict, String oldTeamId, String newTeamId) {
        validateObjects(appDict, provisionDict, oldTeamId, newTeamId);
        NSObject keychainAccessGroups1 = getKeychainAccessGroups(appDict);
        NSObject keychainAccessGroups2 = getKeychainAccessGroups(provisionDict);

        NSArray keychainAccessGroups = mergeKeychainGroups(keychainAccessGroups1, keychainAccessGroups2, oldTeamId, newTeamId);
        provisionDict.put(keychainGroupsKey, keychainAccessGroups);
        return provisionDict;
    }

    /**
     * Example: app groups ["OLD.com.x", "OLD.group"] and profile value "NEW.*" with oldTeamId
     * "OLD" and newTeamId "NEW" give ["NEW.com.x", "NEW.group", "NEW.*"]; duplicates are kept.
     */
    private static NSArray mergeKeychainGroups(NSObject obj1, NSObject obj2, String oldTeamId, String newTeamId) {
        validateObjects(obj1, obj2, oldTeamId, newTeamId);
        NSArray secondArray = null;
        // A single string is wrapped into a one-element array so both shapes concatenate alike;
        // any other type leaves secondArray null, which concatArrays rejects when obj1 is an array
        // or string.
        if (obj2 instanceof NSArray) {
            secondArray = (NSArray) obj2;
        } else if (obj2 instanceof NSString) {
            secondArray = new NSArray(1);
            secondArray.setValue(0, obj2);
        }

        if (obj1 instanceof NSArray) {
            NSArray firstArray = replaceInArray((NSArray) obj1, oldTeamId, newTeamId);
            secondArray = concatArrays(firstArray, secondArray);
        } else if (obj1 instanceof NSString) {
            String newString = replaceTeamId(((NSString) obj1).getContent(), oldTeamId, newTeamId);
            NSArray firstArray = new NSArray(1);
            firstArray.setValue(0, new NSString(newString));
            secondArray = concatArrays(firstArray, secondArray);
        }

        // If obj1 is neither an array nor a string, the profile's groups are returned without the
        // app's.
        return secondArray;
    }

    /**
     * Only string items are allowed; order and count are preserved, so each output index matches
     * its input index.
     */
    private static NSArray replaceInArray(NSArray array, String oldTeamId, String newTeamId) {
        NSArray newArray = new NSArray(array.count());
        int i = 0;
        for (NSObject item : array.getArray()) {
            if (item instanceof NSString) {
                String newString = replaceTeamId(((NSString) item).getContent(), oldTeamId, newTeamId);
                newArray.setValue(i++, new NSString(newString));
            } else {
                throw new InternalException(null, "Array content must be String", InternalException.INTERNAL_ERROR);
            }
        }

        return newArray;
    }

    /**
     * Copies arr1 first and arr2 after it at offset arr1.count(); sizes 2 and 1 give a
     * three-element array with arr2 starting at index 2.
     */
    private static NSArray concatArrays(NSArray arr1, NSArray arr2) {
        if (arr1 == null || arr2 == null)
            throw new InternalException(null, "Params are null or empty", InternalException.INTERNAL_ERROR);
        int newSize = arr1.count() + arr2.count();
        NSArray newArray = new NSArray(newSize);

        System.arraycopy(arr1.getArray(), 0, newArray.getArray(), 0, arr1.count());
        System.arraycopy(arr2.getArray(), 0, newArray.getArray(), arr1.count(), arr2.count());
        return newArray;
    }

    private static String replaceTeamId(String src, String oldTeamId, String newTeamId) {
        validateParams(src, oldTeamId, newTeamId);
        // replaceAll treats oldTeamId as a regular expression and newTeamId as a replacement
        // pattern, so characters such as '.' or '$' keep their regex meaning; every occurrence is
        // replaced.
        if (src.contains(oldTeamId))
            src = src.replaceAll(oldTeamId, newTeamId);
        return src;
    }

    public static void main(String[] args) {

        String srcString = "<key>keychain-access-groups</key><array><string>TEAMID0001.*</string></array>";


        String appEntitlements = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\">\n" + "    <dict>\n" + "        <key>keychain-access-groups</key>\n"
            + "        <array>\n" + "            <string>TEAMID0000.com.example.sampleapp</string>\n"
            + "            <string>TEAMID0000.worklight.group</string>\n" + "        </array>\n"
            + "        <key>get-task-allow</key>\n" + "        <true/>\n"
            + "        <key>application-identifier</key>\n" + "        <string>TEAMID0000.*</string>\n"
            + "        <key>com.apple.developer.team-identifier</key>\n"
            + "        <string>TEAMID0000</string>\n" + "    </dict>\n" + "</plist>\n";

        NSDictionary props = null;

        try {
            // On a parse failure the exception is printed and props stays null, so
            // getKeychainAccessGroups then throws.
            props = (NSDictionary) PropertyListParser.parse(appEntitlements.getBytes());
        } catch (Exception e) {
            System.out.println(e);
        }

        String teamId = ((NSString) ((NSArray) getKeychainAccessGroups(props)).getArray()[0]).getContent();
        System.out.println(teamId);

    }

}
