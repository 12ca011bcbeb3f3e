/*
 * Reads and writes Windows registry keys and values by invoking, through reflection, registry
 * methods declared on the class behind Preferences.userRoot(). The static block looks each method
 * up once and makes it accessible; each public method picks the Preferences root matching the hive
 * constant and delegates to a Raw helper that opens the key, works on the returned handle and
 * closes it. Native open and create calls return int arrays holding a handle and a return code,
 * and other calls return an Integer code; helpers turn failures into null results or
 * IllegalArgumentException. Strings reach the native calls as NUL-terminated byte arrays built by
 * toCString.
 */
package com.torlelin.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

public class RegistryAccess {

    /**
     * Only these two hive values select a root; any other value makes every public method throw
     * IllegalArgumentException.
     */
    public static final int HKEY_CURRENT_USER = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;
    public static final int REG_SUCCESS = 0;
    public static final int REG_NOTFOUND = 2;
    public static final int REG_ACCESSDENIED = 5;
    /**
     * Access masks passed to the open call: the reading helpers open with KEY_READ, while deleting
     * a value and writing a value open with KEY_ALL_ACCESS.
     */
    private final static int KEY_ALL_ACCESS = 0xF003F;
    private final static int KEY_READ = 0x20019;
    /**
     * HKEY_LOCAL_MACHINE calls are invoked on systemRoot and HKEY_CURRENT_USER calls on userRoot;
     * both serve as the receiver for the same Method objects.
     */
    private static Preferences userRoot = Preferences.userRoot();
    private static Preferences systemRoot = Preferences.systemRoot();
    /**
     * Methods are looked up on userRoot's class only, and those same Method objects are also
     * invoked on systemRoot.
     */
    private static Class<? extends Preferences> rootClass = userRoot.getClass();
    /**
     * Assigned once by the static block; a lookup that fails leaves its field and every field
     * assigned after it null.
     */
    private static Method openKeyMethod = null;
    private static Method closeKeyMethod = null;
    private static Method queryValueMethod = null;
    private static Method enumValueMethod = null;
    private static Method queryInfoKeyMethod = null;
    private static Method enumKeyExMethod = null;
    private static Method createKeyExMethod = null;
    private static Method setValueExMethod = null;
    private static Method deleteKeyMethod = null;
    private static Method deleteValueMethod = null;
    private static Logger log = Logger.getLogger(RegistryAccess.class);

    static {
        // One try covers every lookup, so the first exception, such as NoSuchMethodException,
        // stops the remaining lookups and is only logged as a warning.
        try {
            openKeyMethod = rootClass.getDeclaredMethod("WindowsRegOpenKey", new Class[]{
                    Integer.TYPE, byte[].class, Integer.TYPE});
            // setAccessible lets invoke reach the method even when it is not public; each lookup
            // below repeats this step.
            openKeyMethod.setAccessible(true);

            closeKeyMethod = rootClass.getDeclaredMethod("WindowsRegCloseKey",
                    new Class[]{Integer.TYPE});
            closeKeyMethod.setAccessible(true);
            queryValueMethod = rootClass.getDeclaredMethod("WindowsRegQueryValueEx", new Class[]{
                    Integer.TYPE, byte[].class});
            queryValueMethod.setAccessible(true);
            enumValueMethod = rootClass.getDeclaredMethod("WindowsRegEnumValue", new Class[]{
                    Integer.TYPE, Integer.TYPE, Integer.TYPE});
            enumValueMethod.setAccessible(true);
            // The info array is read at index 0 for the subkey count and index 3 for the longest
            // subkey name length, and at index 2 and 4 for the value count and longest value name.
            queryInfoKeyMethod = rootClass.getDeclaredMethod("WindowsRegQueryInfoKey1",
                    new Class[]{Integer.TYPE});
            queryInfoKeyMethod.setAccessible(true);
            enumKeyExMethod = rootClass.getDeclaredMethod("WindowsRegEnumKeyEx",
                    new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE});
            enumKeyExMethod.setAccessible(true);
            createKeyExMethod = rootClass.getDeclaredMethod("WindowsRegCreateKeyEx",
                    new Class[]{Integer.TYPE, byte[].class});
            createKeyExMethod.setAccessible(true);
            setValueExMethod = rootClass.getDeclaredMethod("WindowsRegSetValueEx", new Class[]{
                    Integer.TYPE, byte[].class, byte[].class});
            setValueExMethod.setAccessible(true);
            deleteValueMethod = rootClass.getDeclaredMethod("WindowsRegDeleteValue",
                    new Class[]{Integer.TYPE, byte[].class});
            deleteValueMethod.setAccessible(true);
            deleteKeyMethod = rootClass.getDeclaredMethod("WindowsRegDeleteKey",
                    new Class[]{Integer.TYPE, byte[].class});
            deleteKeyMethod.setAccessible(true);
        } catch (Exception e) {
            log.warn("an error occurred", e);
        }
    }

    private RegistryAccess() {
    }


    /**
     * Returns the value's data as a trimmed string, or null when the key cannot be opened or the
     * query returns null; an unknown hkey throws before any native call.
     */
    public static String readString(int hkey, String key, String value)
            throws IllegalAccessException, InvocationTargetException {
        if (hkey == HKEY_LOCAL_MACHINE)
            return readStringRaw(systemRoot, hkey, key, value);
        else if (hkey == HKEY_CURRENT_USER)
            return readStringRaw(userRoot, hkey, key, value);
        else
            throw new IllegalArgumentException("hkey=" + hkey);
    }

    /**
     * Returns a map from each value name under the key to its string data, an empty map when the
     * key has no values, or null when the key cannot be opened.
     */
    public static Map<String, String> readStringValues(int hkey, String key)
            throws IllegalAccessException, InvocationTargetException {
        if (hkey == HKEY_LOCAL_MACHINE)
            return readStringValuesRaw(systemRoot, hkey, key);
        else if (hkey == HKEY_CURRENT_USER)
            return readStringValuesRaw(userRoot, hkey, key);
        else
            throw new IllegalArgumentException("hkey=" + hkey);
    }

    /**
     * Returns the names of the key's direct subkeys in enumeration order, an empty list when there
     * are none, or null when the key cannot be opened.
     */
    public static List<String> readStringSubKeys(int hkey, String key)
            throws IllegalAccessException, InvocationTargetException {
        if (hkey == HKEY_LOCAL_MACHINE)
            return readStringSubKeysRaw(systemRoot, hkey, key);
        else if (hkey == HKEY_CURRENT_USER)
            return readStringSubKeysRaw(userRoot, hkey, key);
        else
            throw new IllegalArgumentException("hkey=" + hkey);
    }

    /**
     * Closes the handle in ret[0] before checking the code in ret[1], so the handle is released
     * even when the call then throws, e.g. with "rc=5  key=...".
     */
    public static void createKey(int hkey, String key) throws IllegalAccessException, InvocationTargetException {
        int[] ret;
        if (hkey == HKEY_LOCAL_MACHINE) {
            ret = createKeyRaw(systemRoot, hkey, key);
            closeKeyMethod.invoke(systemRoot, new Integer(ret[0]));
        } else if (hkey == HKEY_CURRENT_USER) {
            ret = createKeyRaw(userRoot, hkey, key);
            closeKeyMethod.invoke(userRoot, new Integer(ret[0]));
        } else {
            throw new IllegalArgumentException("hkey=" + hkey);
        }
        if (ret[1] != REG_SUCCESS) {
            throw new IllegalArgumentException("rc=" + ret[1] + "  key=" + key);
        }
    }

    /**
     * writeValueRaw only opens the key and never creates it, so a new key needs createKey before
     * its values can be written.
     */
    public static void writeStringValue(int hkey, String key, String valueName, String value)
            throws IllegalAccessException, InvocationTargetException {
        if (hkey == HKEY_LOCAL_MACHINE)
            writeValueRaw(systemRoot, hkey, key, valueName, value);
        else if (hkey == HKEY_CURRENT_USER)
            writeValueRaw(userRoot, hkey, key, valueName, value);
        else
            throw new IllegalArgumentException("hkey=" + hkey);
    }

    /**
     * Deletes the key in one native call on the hive and path, without opening a handle; any
     * nonzero result code becomes an IllegalArgumentException.
     */
    public static void deleteKey(int hkey, String key) throws IllegalAccessException, InvocationTargetException {
        // rc starts at -1 so an unknown hkey skips both branches and still throws, e.g.
        // deleteKey(0, "Software\\X") gives "rc=-1  key=Software\\X".
        int rc = -1;
        if (hkey == HKEY_LOCAL_MACHINE)
            rc = deleteKeyRaw(systemRoot, hkey, key);
        else if (hkey == HKEY_CURRENT_USER)
            rc = deleteKeyRaw(userRoot, hkey, key);
        if (rc != REG_SUCCESS)
            throw new IllegalArgumentException("rc=" + rc + "  key=" + key);
    }

    /**
     * Same rc pattern as deleteKey: -1 marks an unknown hkey, otherwise the open's failure code or
     * the delete's code reaches the exception message.
     */
    public static void deleteValue(int hkey, String key, String value)
            throws IllegalAccessException, InvocationTargetException {
        int rc = -1;
        if (hkey == HKEY_LOCAL_MACHINE)
            rc = deleteValueRaw(systemRoot, hkey, key, value);
        else if (hkey == HKEY_CURRENT_USER)
            rc = deleteValueRaw(userRoot, hkey, key, value);
        if (rc != REG_SUCCESS)
            throw new IllegalArgumentException("rc=" + rc + "  key=" + key + "  value=" + value);

    }

    /**
     * Returns the open's failure code unchanged when the key can't be opened, otherwise the
     * delete's code; the handle is closed only on the path where the open succeeded.
     */
    private static int deleteValueRaw(Preferences root, int hkey, String key, String value) throws IllegalAccessException, InvocationTargetException {
        int[] handles = (int[]) openKeyMethod.invoke(root,
                new Object[]{new Integer(hkey), toCString(key), new Integer(KEY_ALL_ACCESS)});
        if (handles[1] != REG_SUCCESS)
            return handles[1];
        int rc = ((Integer) deleteValueMethod.invoke(root,
                new Object[]{new Integer(handles[0]), toCString(value)})).intValue();
        closeKeyMethod.invoke(root, new Object[]{new Integer(handles[0])});
        return rc;
    }

    private static int deleteKeyRaw(Preferences root, int hkey, String key) throws IllegalAccessException, InvocationTargetException {
        return ((Integer) deleteKeyMethod.invoke(root,
                new Object[]{new Integer(hkey), toCString(key)})).intValue();
    }

    /**
     * Opens read-only, queries one value by name, closes the handle and converts the bytes; a
     * failed open returns null without a close, since no handle was obtained.
     */
    private static String readStringRaw(Preferences root, int hkey, String key, String value)
            throws IllegalAccessException, InvocationTargetException {
        int[] handles = (int[]) openKeyMethod.invoke(root,
                new Object[]{new Integer(hkey), toCString(key), new Integer(KEY_READ)});
        if (handles[1] != REG_SUCCESS)
            return null;
        byte[] valb = (byte[]) queryValueMethod.invoke(root,
                new Object[]{new Integer(handles[0]), toCString(value)});
        closeKeyMethod.invoke(root, new Object[]{new Integer(handles[0])});
        // new String uses the platform default charset, and trim strips leading and trailing
        // characters up to space, which includes any NUL terminator in the returned bytes.
        return (valb != null ? (new String(valb)).trim() : null);
    }

    private static Map<String, String> readStringValuesRaw(Preferences root, int hkey, String key)
            throws IllegalAccessException, InvocationTargetException {
        HashMap<String, String> results = new HashMap<String, String>();
        int[] handles = (int[]) openKeyMethod.invoke(root,
                new Object[]{new Integer(hkey), toCString(key), new Integer(KEY_READ)});
        if (handles[1] != REG_SUCCESS)
            return null;
        int[] info = (int[]) queryInfoKeyMethod.invoke(root, new Object[]{new Integer(handles[0])});
        int count = info[2];
        int maxlen = info[4];
        // Values are enumerated by index 0 to count-1; maxlen + 1 leaves room for a terminator in
        // the name buffer, e.g. a longest name of 8 chars asks for 9.
        for (int index = 0; index < count; index++) {
            byte[] name = (byte[]) enumValueMethod.invoke(root, new Object[]{new Integer(handles[0]),
                    new Integer(index), new Integer(maxlen + 1)});
            // Each value's data comes from readString, which opens and closes the key again while
            // this handle stays open; the name passed in is untrimmed, while the map key is
            // trimmed.
            String value = readString(hkey, key, new String(name));
            results.put(new String(name).trim(), value);
        }
        closeKeyMethod.invoke(root, new Object[]{new Integer(handles[0])});
        return results;
    }

    /**
     * Follows the same open, query-info and enumerate steps as readStringValuesRaw, but over
     * subkeys, trimming each name before adding it.
     */
    private static List<String> readStringSubKeysRaw(Preferences root, int hkey, String key)
            throws IllegalAccessException, InvocationTargetException {
        List<String> results = new ArrayList<String>();
        int[] handles = (int[]) openKeyMethod.invoke(root,
                new Object[]{new Integer(hkey), toCString(key), new Integer(KEY_READ)});
        if (handles[1] != REG_SUCCESS)
            return null;
        int[] info = (int[]) queryInfoKeyMethod.invoke(root, new Object[]{new Integer(handles[0])});
        int count = info[0];
        int maxlen = info[3];
        for (int index = 0; index < count; index++) {
            byte[] name = (byte[]) enumKeyExMethod.invoke(root, new Object[]{new Integer(handles[0]),
                    new Integer(index), new Integer(maxlen + 1)});
            results.add(new String(name).trim());
        }
        closeKeyMethod.invoke(root, new Object[]{new Integer(handles[0])});
        return results;
    }

    /**
     * Returns the raw native result: index 0 holds the handle that createKey closes, index 1 the
     * return code that createKey checks.
     */
    private static int[] createKeyRaw(Preferences root, int hkey, String key)
            throws IllegalAccessException, InvocationTargetException {
        return (int[]) createKeyExMethod.invoke(root,
                new Object[]{new Integer(hkey), toCString(key)});
    }

    /**
     * A failed open or set is reported as IllegalArgumentException with its return code.
     */
    private static void writeValueRaw(Preferences root, int hkey, String key, String valueName, String value)
            throws IllegalAccessException, InvocationTargetException {
        int[] handles = (int[]) openKeyMethod.invoke(root,
                new Object[]{new Integer(hkey), toCString(key), new Integer(KEY_ALL_ACCESS)});
        if (handles[1] != REG_SUCCESS)
            throw new IllegalArgumentException("rc=" + handles[1] + "  key=" + key);
        int rc = ((Integer) setValueExMethod.invoke(root, new Object[]{new Integer(handles[0]),
                toCString(valueName), toCString(value)})).intValue();
        // The handle is closed before the set's code is checked, so a failed set still releases it
        // before the exception.
        closeKeyMethod.invoke(root, new Object[]{new Integer(handles[0])});
        if (rc != REG_SUCCESS)
            throw new IllegalArgumentException("rc=" + rc + "  key=" + key + "  value=" + valueName);
    }

    /**
     * Builds a NUL-terminated byte array one char per byte, keeping only each char's low 8 bits;
     * e.g. "Ab" gives {65, 98, 0} and an empty string gives {0}.
     */
    private static byte[] toCString(String s) {
        byte[] bytes = new byte[s.length() + 1];
        for (int i = 0; i < s.length(); i++) {
            bytes[i] = (byte) s.charAt(i);
        }
        // The last slot is already zero from array creation; the explicit store marks it as the
        // terminator the native calls expect.
        bytes[s.length()] = 0;
        return bytes;
    }
}
