/*
 * Static helpers that don't depend on the domain: null fallbacks, string padding and matching,
 * lenient boolean and int parsing, conditional running, lazy map filling, stack-trace inspection
 * and single-element extraction. Each method stands alone and keeps no state; only the two
 * lowercase-matching helpers share the private nonNullLowercase filter.
 */
package com.torlelin.utils;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

import com.torlelin.logging.LambdaLogger;

/**
 * This is the place for consolidating functions that have two properties:
 *
 * - they don't depend on domain logics
 * - they are used by different code modules
 *
 */
public final class CommonFuncs {
    public static <T> T coalesce(T value, T alternate) {
        return (value == null) ? alternate: value;
    }
    public static <T> T coalesceLazy(T value, Supplier<T> alternate) {
        // The supplier is called only when value is null, so a costly fallback is built only when
        // it is needed.
        return (value == null) ? alternate.get(): value;
    }
    public static String substringAfter(String str, String pattern) {
        final int pos = str.indexOf(pattern);
        // Only the first match counts, so substringAfter("a=b=c", "=") gives "b=c"; if the pattern
        // is absent, the whole input comes back unchanged.
        return (pos == -1) ? str : str.substring(pos + pattern.length());
    }
    public static String padRight(String text, int n) {
        // The width is put into the format string, so padRight("ab", 4) gives "ab  "; text longer
        // than n is not cut.
        return String.format("%1$-" + n + "s", text);
    }
    public static String padLeft(String text, int n)
    {
        // Right-aligns the text, so padLeft("ab", 4) gives "  ab".
        return String.format("%1$" + n + "s", text);
    }
    /**
     * Catches every Throwable and logs it only if a logger is given. The null result can be
     * assigned back to the caller's variable in the same statement.
     */
    public static <T extends Closeable> T closeQuietly(T closeable, LambdaLogger logger) {
        if (closeable != null) {
            try  {
                closeable.close();
            } catch(Throwable t) {
                if (logger != null) logger.debugLazy(() -> "Failed to close a resource " + closeable, t);
            }
        }
        return null;
    }
    public static boolean containsAny(String str, boolean ignoreCase, String... subStrings) {
        final Stream<String> entryStream = Arrays.stream(subStrings);
        if (ignoreCase) {
            // Tests whole-string equality against each candidate; it does not search inside str.
            return entryStream.anyMatch(subStr -> subStr.equalsIgnoreCase(str));
        } else {
            return entryStream.anyMatch(subStr -> subStr.equals(str));
        }
    }
    public static <T1, T2> boolean objectsEqual(T1 a, T2 b) {
        // Two nulls count as equal through the reference check; otherwise both must be non-null
        // and equals decides.
        return (a == b) || (a != null && b != null && a.equals(b));
    }
    public static boolean startsWithAny(String str, String... prefixes) {
        return StringUtils.startsWithAny(str, prefixes);
    }
    public static boolean startsWithAnyLowercased(String str, String... prefixes) {
        if (StringUtils.isEmpty(str)) {
            return false;
        } else {
            final String strLower = str.toLowerCase();
            return nonNullLowercase(Arrays.stream(prefixes)).anyMatch(strLower::startsWith);
        }
    }
    public static boolean containsAnyOptCase(String str, boolean ignoreCase, String... subStrings) {
        if (StringUtils.isEmpty(str)) {
            return false;
        } else {
            // When ignoreCase is set, both str and every non-null substring are lowercased before
            // the contains check.
            final String strEntry = ignoreCase ? str.toLowerCase() : str;
            final Stream<String> entryStream = Arrays.stream(subStrings);
            return (ignoreCase ? nonNullLowercase(entryStream) : entryStream.filter(subStr -> subStr != null))
                    .anyMatch(strEntry::contains);
        }
    }
    private static Stream<String> nonNullLowercase(Stream<String> stream) {
        return stream.filter(subStr -> subStr != null).map(String::toLowerCase);
    }
    public static boolean parseBooleanOr(String str, boolean defaultValue) {
        // Null or empty gives the default. Case is ignored, so "TRUE" gives true. Any other text,
        // such as "yes", throws.
        if (StringUtils.isEmpty(str)) {
            return defaultValue;
        } else if ("true".equalsIgnoreCase(str)) {
            return true;
        } else if ("false".equalsIgnoreCase(str)) {
            return false;
        } else {
            throw new RuntimeException("The string value '" + str + "' cannot be parsed as a Boolean value");
        }
    }
    /**
     * "42" gives 42. Text that is not a plain integer, such as " 42", throws a RuntimeException
     * that wraps the NumberFormatException.
     */
    public static int parseIntOr(String str, int defaultValue) {
        if (StringUtils.isEmpty(str)) {
            return defaultValue;
        } else {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                throw new RuntimeException("The string value '" + str + "' cannot be parsed as an Integer value", e);
            }
        }
    }
    public static String defaultIfEmpty(String str, String defaultValue) {
        return StringUtils.isEmpty(str) ? defaultValue : str;
    }
    /**
     * The condition is returned unchanged, whether or not the action ran.
     */
    public static boolean runIf(boolean condition, Runnable action) {
        if (condition) {
            action.run();
        }
        return condition;
    }
    public static boolean runIfNot(boolean condition, Runnable action) {
        if (!condition) {
            action.run();
        }
        return condition;
    }
    /**
     * A key mapped to null is treated as absent, so the supplier's result replaces it.
     */
    public static <K, V> V getOrPut(Map<K, V> map, K key, Supplier<? extends V> default_) {
        V value = map.get(key);
        if (value == null) {
            value = default_.get();
            map.put(key, value);
        }
        return value;
    }
    @SuppressWarnings("SuspiciousMethodCalls")
    public static boolean containsSame(Object object, Object... toSearch) {
        // Compares by reference (==), not equals, so an equal but distinct object does not match.
        return Arrays.stream(toSearch).anyMatch(o -> o == object);
    }
    /**
     * Gets the caller locations, from the layer {@code from} (inclusive) to the layer {@code to} (exclusive).
     * Here layers mean callers. 0 means the direct caller. Thus the call {@code getCallerLocations(0, 2)}
     * is supposed to return a list of 2 lines, each representing one step of the call stack.
     */
    public static List<String> getCallerLocations(int from, int to) {
        // Stack index 0 is Thread.getStackTrace and 1 is this method, so index 2 is the direct
        // caller. For example, (0, 2) reads indices 2 and 3.
        final int getCallerLocationsFrameCount = 2;
        final List<String> callerLocations = new ArrayList<>(to - from);
        try {
            final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Clamped to the stack length, so a shallow stack yields fewer entries than to - from.
            final int end = Math.min(getCallerLocationsFrameCount + to, stack.length);
            for (int i = getCallerLocationsFrameCount + from; i < end; i++) {
                final StackTraceElement element = stack[i];
                callerLocations.add(element.getClassName() + '.' + element.getMethodName() + "():" + element.getLineNumber());
            }
            return callerLocations;
        }
        catch(Exception e) {
            // On failure, the list gets one text entry describing the exception instead of being
            // thrown.
            callerLocations.add("An exception occurred in FuncsStaple.getLocation(): " + e.getMessage());
            return callerLocations;
        }
    }

    public static <T> T singleElement(final Collection<T> collection) {
        // The size is checked first, so the following get() always finds an element.
        if (collection.size() == 1) {
            return collection.stream().findAny().get();
        } else {
            throw new IllegalArgumentException((collection.isEmpty())
                ? "The given collection is empty"
                : "The given collection contains more than one element");
        }
    }
}
