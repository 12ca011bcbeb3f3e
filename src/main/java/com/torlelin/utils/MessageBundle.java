/*
 * Looks up user-facing text in a properties resource that is loaded lazily on first use. It
 * expands ${key} references to other entries, then applies String.format arguments. getString and
 * getStringArray both read the same shared Properties object, which getProperties fills once under
 * the class lock.
 */
package com.torlelin.utils;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class MessageBundle {

    private static Logger _log = Logger.getLogger(MessageBundle.class);
    private static final String LIST_SEPARATOR = ",";
    private static Properties properties = null;

    /**
     * If loading fails, the error is logged and the Properties object stays cached with whatever
     * was read. Later lookups use it rather than retrying.
     */
    synchronized public static Properties getProperties() {
        if (null == properties) {
            properties = new Properties();
            try {
                properties.load(MessageBundle.class.getClassLoader().getResourceAsStream("com/torlelin/device/utils/resources.properties"));
            } catch (IOException e) {
                _log.fatal("Unable to load resource file", e);
            }
        }
        return properties;
    }

    public static String getString(String key, Object... params) {
        assert !key.isEmpty();

        String ret = getProperty(key);

        ret = format(ret, params);
        assert hasText(ret);
        return ret;
    }

    /**
     * References are resolved recursively, so a referenced value that itself holds ${...} is
     * expanded too. Example: with greeting=Hi ${name} and name=Ann, getProperty("greeting")
     * returns "Hi Ann".
     */
    private static String getProperty(String key) {
        String ret = getProperties().getProperty(key);
        if (ret == null) {
            return null;
        }

        int startVar = 0;
        int endVar = 0;
        startVar = ret.indexOf("${", startVar);
        endVar = ret.indexOf('}', endVar);

        while (startVar != -1 && endVar != -1 && startVar < endVar) {
            String value = getProperty(ret.substring(startVar + 2, endVar));
            if (value == null) {
                // an undefined nested key is left in the text as written
                value = ret.substring(startVar, endVar + 1);
            }
            // String.replace swaps every occurrence of this placeholder at once, not only the one
            // just found.
            ret = ret.replace(ret.substring(startVar, endVar + 1), value);

            // continue searching right after the inserted value
            int nextStart = startVar + value.length();
            startVar = ret.indexOf("${", nextStart);
            endVar = ret.indexOf('}', nextStart);
        }

        return ret;
    }

    private static String format(String ret, Object... params) {
        // Without arguments the text is returned untouched, so a message containing a literal %
        // works as long as no params are passed.
        if (params == null || params.length == 0) {
            return ret;
        }

        return String.format(ret, params);
    }

    public static String[] getStringArray(String key) {
        assert !key.isEmpty();

        String ret = getProperties().getProperty(key);
        assert hasText(ret);

        // Items are not trimmed: the value "a, b" yields "a" and " b".
        return ret.split(LIST_SEPARATOR);
    }

    public static boolean hasText(String ret) {
        return null != ret && !ret.isEmpty();

    }

}
