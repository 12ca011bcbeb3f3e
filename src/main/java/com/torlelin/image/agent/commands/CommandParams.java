/*
 * Wraps a string-keyed map of command parameters and reads values converted to Boolean, String,
 * Integer, Double, Map or List. Reads go through get, which uses castTo to dispatch on the
 * requested class to one converter. Any conversion failure is logged at trace level and replaced
 * by the caller's default, so callers never see a cast exception.
 */
package com.torlelin.image.agent.commands;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;

public class CommandParams {
    private static final Logger log = Logger.getLogger(CommandParams.class);

    /**
     * Holds the map passed to of by reference, so put writes into the caller's map.
     */
    private final Map<String, Object> values;

    private CommandParams(final Map<String, Object> values) {
        this.values = values;
    }

    public CommandParams put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    /**
     * A missing key returns defaultValue. A key mapped to null returns null when nullable;
     * otherwise the NullPointerException thrown here is caught below and defaultValue is returned
     * as well.
     */
    public <T> T get(final String key, final T defaultValue, final Class<T> clazz, final boolean nullable) {
        try {
            if (!values.containsKey(key)) {
                return defaultValue;
            }
            final Object value = values.get(key);
            if (value == null) {
                if (nullable) {
                    return null;
                } else {
                    throw new NullPointerException("Cannot cast null to " + clazz.getName());
                }
            }
            return castTo(value, clazz);
        } catch (Throwable e) {
            log.trace("Casting to requested type failed. Will return default value.", e);
        }
        return defaultValue;
    }

    private <T> T castTo(@NotNull final Object value, final Class<T> clazz) {
        if (clazz == Boolean.class) {
            return toBoolean(value);
        } else if (clazz == String.class) {
            return (T) value.toString();
        } else if (clazz == Integer.class) {
            return toInteger(value);
        } else if (clazz == Double.class) {
            return toDouble(value);
        } else if (clazz == Map.class) {
            return toMapValue(value);
        } else if (clazz == List.class) {
            return toList(value);
        }
        // Reached for any class other than the six handled above.
        throw new UnsupportedOperationException("No idea how to cast to this type: " + clazz.getName() + ".\nSupported types: Boolean, String, Integer, Double, List and Map.");
    }

    private <T> T toBoolean(Object value) {
        if (value.getClass() == Boolean.class) {
            return (T) value;
        } else if (value.getClass() == String.class) {
            // Matching ignores case, so "YES" gives TRUE and "No" gives FALSE; any other string,
            // such as "1", throws and get returns its default.
            if ("true".equalsIgnoreCase(value.toString()) || "yes".equalsIgnoreCase(value.toString())) {
                return (T) Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(value.toString()) || "no".equalsIgnoreCase(value.toString())) {
                return (T) Boolean.FALSE;
            }
            throw new IllegalArgumentException("Failed to cast String value: \"" + value + "\" to Boolean");
        } else {
            throw new IllegalArgumentException("Cannot cast value of class: \"" + value.getClass().getName() + "\" to Boolean");
        }
    }

    private <T> T toInteger(Object value) {
        if (value.getClass() == Integer.class) {
            return (T) value;
        } else if (value.getClass() == String.class) {
            // Strings are parsed as double and truncated toward zero, so "3.7" becomes 3 and
            // "-2.9" becomes -2.
            return (T) new Integer((int) ( Double.valueOf(value.toString()).doubleValue()));
        } else if (Number.class.isAssignableFrom(value.getClass())) {
            // Other numbers are truncated by intValue; for example, a Double 2.9 becomes 2.
            return (T) new Integer(((Number)value).intValue());
        } else {
            throw new IllegalArgumentException("Cannot cast value of class: \"" + value.getClass().getName() + "\" to Integer");
        }
    }

    private <T> T toDouble(Object value) {
        if (value.getClass() == Double.class) {
            return (T) value;
        } else if (value.getClass() == String.class) {
            // Strings go through Double.valueOf, so "1e3" gives 1000.0 and non-numeric text
            // throws, which ends in the default.
            return (T) Double.valueOf(value.toString());
        } else if (Number.class.isAssignableFrom(value.getClass())) {
            return (T) new Double(((Number)value).doubleValue());
        } else {
            throw new IllegalArgumentException("Cannot cast value of class: \"" + value.getClass().getName() + "\" to Double");
        }
    }

    private <T> T toMapValue(Object value) {
        if (Map.class.isAssignableFrom(value.getClass())) {
            return (T) value;
        } else if (value.getClass() == String.class) {
            // Strings are parsed as JSON by Gson. "{\"a\":1}" gives a map whose value for a is the
            // Double 1.0, because Gson reads untyped numbers as Double.
            return (T) new Gson().fromJson(value.toString(), Map.class);
        } else {
            throw new IllegalArgumentException("Cannot cast value of class: \"" + value.getClass().getName() + "\" to Map");
        }
    }

    private <T> T toList(Object value) {
        if (List.class.isAssignableFrom(value.getClass())) {
            return (T) value;
        } else if (value.getClass() == String.class) {
            // In the same way, a JSON array string such as "[1,2]" becomes a List parsed by Gson.
            return (T) new Gson().fromJson(value.toString(), List.class);
        } else {
            throw new IllegalArgumentException("Cannot cast value of class: \"" + value.getClass().getName() + "\" to List");
        }
    }

    public static CommandParams of(Map<String, Object> map) {
        return new CommandParams(map);
    }

    /**
     * Any missing, null or unconvertible value yields FALSE.
     */
    public Boolean getBoolean(String getSearchImage) {
        return get(getSearchImage, Boolean.FALSE, Boolean.class, false);
    }

    public static CommandParams empty() {
        return of(new HashMap<String, Object>());
    }

    /**
     * Returns a copy, so changes to the result do not reach these parameters.
     */
    public Map<String, Object> toMap() {
        return new HashMap<>(values);
    }
}
