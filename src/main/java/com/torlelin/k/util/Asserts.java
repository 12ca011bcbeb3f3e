/*
 * Validates conditions and, on failure, logs an error and throws an InternalException carrying the
 * message. Each check ends in failWithLog or failWithLazyLog, which go through throwAfterNotify so
 * the logger receives the exception before it is thrown.
 */
package com.torlelin.k.util;

import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.LambdaLogger;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class Asserts {
    public static boolean checkTrue(boolean check, String errorMessage, Logger messageLog) {
    	if (check) return true;
    	failWithLog(errorMessage, messageLog);
    	return false; // not accessible
    }

    /**
     * Logs the error message and throws an {@link InternalException} carrying it.
     */
    public static void failWithLog(String errorMessage, Logger messageLog) {
		throwAfterNotify(new InternalException(null, errorMessage, InternalException.INTERNAL_ERROR), e -> messageLog.error(errorMessage, e));
    }
    public static void checkNotNull(Object obj, String errorMessage, Logger messageLog) {
    	checkTrue(null != obj, errorMessage, messageLog);
    }
    public static void checkNull(Object obj, String errorMessage, Logger messageLog) {
    	checkTrue(null == obj, errorMessage, messageLog);
    }
    /**
     * A null array throws before the loop; an empty array passes.
     */
    public static <T> void checkNotNullArray(T[] obj, String errorMessage, Logger messageLog) {
    	checkNotNull(obj, errorMessage, messageLog);
    	for (T item: obj) {
    		checkNotNull(item, errorMessage, messageLog);
    	}
    }
    public static void checkEquals(Object expected, Object actual, String errorMessage, Logger messageLog) {
    	// Null-safe: two nulls pass; a null expected with a non-null actual fails.
    	checkTrue((null == expected) ? (null == actual) : expected.equals(actual), errorMessage, messageLog);
    }
    public static boolean checkTrueLazy(boolean check, Supplier<String> errorMessage, LambdaLogger messageLog) {
    	if (check) return true;
    	failWithLazyLog(errorMessage, messageLog);
    	return false; // not accessible
    }
	public static void failWithLazyLog(Supplier<String> errorMessage, LambdaLogger messageLog) {
		String message;
		// The supplier runs only on failure, and only once, so passing checks never build the
		// message; the inline assignment lets the lambda log that same string.
		throwAfterNotify(new InternalException(null, message=errorMessage.get(), InternalException.INTERNAL_ERROR), e -> messageLog.error(message, e));
	}

	private static void throwAfterNotify(InternalException ex, Consumer<Throwable> listener) {
		// The listener runs first; if it throws, that exception propagates instead of ex.
		listener.accept(ex);
        throw ex;
	}
}
