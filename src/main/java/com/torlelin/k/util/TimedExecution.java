/*
 * Times one call with a commons-lang StopWatch, writes the elapsed milliseconds to a debug log,
 * and then returns the call's result or rethrows its exception. Value-returning variants wrap the
 * operation in an adapter and route it through timeInternal, while void variants time it inline.
 * Without a description, the log line names the caller found by walking the stack, so the
 * numLevels passed in must match the actual call path.
 */
package com.torlelin.k.util;

import com.torlelin.logging.Log4jConfig;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Utility class for timing short units of work. 
 * 
 * Measures in milliseconds and logs the results at debug level.
 */
public class TimedExecution {

    private static Logger _log = Log4jConfig.getLogger(TimedExecution.class);

    public static void timeRun(VoidAction operation) {
    	StopWatch sw = startWatch();
		// A throwable is logged with its elapsed time and rethrown unchanged, so logTiming runs
		// only on success.
		try {operation.execute();}
		catch (Throwable t) {logFailure(0, null, sw, t); throw t;} 
   		logTiming(0, null, sw);
    }
	public static int timeInt(IntCallable operation) {
    	@SuppressWarnings("unchecked")
        Integer ret = (Integer) timeInternal(1, null, new IntCallableAdapter(operation));
        return ret;
    }
	public static String timeString(StringCallable operation) {
    	@SuppressWarnings("unchecked")
		String ret = (String) timeInternal(1, null, new StringCallableAdapter(operation));
        return ret;
    }
    public static<T> T timeObject(ObjectCallable operation) {
    	@SuppressWarnings("unchecked")
        T ret = (T) timeInternal(1, null, operation);
        return ret;
    }
    
    public static void timeRunNamed(String shortDesc, VoidAction operation) {
    	StopWatch sw = startWatch();
		try {operation.execute();}
		catch (Throwable t) {logFailure(0, shortDesc, sw, t); throw t;} 
   		logTiming(0, shortDesc, sw);
    }
    public static int timeIntNamed(String shortDesc, IntCallable operation) {
    	@SuppressWarnings("unchecked")
        Integer ret = (Integer) timeInternal(1, shortDesc, new IntCallableAdapterAlt(operation));
        return ret;
    }
    public static String timeStringNamed(String shortDesc, StringCallable operation) {
    	@SuppressWarnings("unchecked")
		java.lang.String ret = (String) timeInternal(1, shortDesc, new StringCallableAdapterAlt(operation));
        return ret;
    }
    public static<T> T timeObjectNamed(String shortDesc, ObjectCallable operation) {
    	@SuppressWarnings("unchecked")
        T ret = (T) timeInternal(1, shortDesc, operation);
        return ret;
    }

	// numLevels is the count of extra stack frames between the caller and this method
	private static<T> T timeInternal(int numLevels, String shortDesc, ObjectCallable operation) {
		T ret;
    	StopWatch sw = startWatch();
		try {ret = operation.call();}
		catch (Throwable t) {logFailure(numLevels, shortDesc, sw, t); throw t;} 
   		logTiming(numLevels, shortDesc, sw);
	    return ret;
   }

	private static StopWatch startWatch() {StopWatch ret = new StopWatch(); ret.start(); return ret;}

	private static void logTiming(int numLevels, String shortDesc, StopWatch sw) {
		String message;
		sw.stop();
		if (null == shortDesc) {
			Pair<String, String> callerInfo = callerInfo(numLevels, true);
			message = callerInfo.getLeft() + " has worked " + sw.getTime() + "ms. It's called from:\n"+callerInfo.getRight();
		}
		else {
			// With a description, the log omits caller and stack, e.g. "load 12ms.".
			message = shortDesc + ' ' + sw.getTime() + "ms.";
		}
		_log.debug(message);
	}

	private static void logFailure(int numLevels, String shortDesc, StopWatch sw, Throwable t) {
		String message;
		sw.stop();
		if (null == shortDesc) {
			// Passes false: failure entries name only the caller, since the attached throwable
			// carries its own stack trace.
			Pair<String, String> callerInfo = callerInfo(numLevels, false);
			message = callerInfo.getLeft() + " has worked ";
		}
		else {
			message = shortDesc + ' ';
		}
		_log.debug(message + sw.getTime() + "ms and has thrown an exception:", t);
	}

	private static Pair<String, String> callerInfo(int numLevels, boolean getAll) {
		// Any failure, such as a stack shorter than the offset, yields two empty strings instead
		// of an exception.
		try {
			StackTraceElement [] stack = Thread.currentThread().getStackTrace();
			// Offset 4 skips getStackTrace, callerInfo, logTiming or logFailure, and the timing
			// method itself; numLevels adds frames in between. For timeInt the frames are
			// getStackTrace, callerInfo, logTiming, timeInternal and timeInt, so index 5 is
			// timeInt's caller.
			int callOffset = 4+numLevels;
			StackTraceElement caller = stack[callOffset];
			StringBuffer ret = new StringBuffer();
			if (getAll) {
				// Appends at most 15 frames above the caller, each indented on its own line, and
				// stops early at the end of the stack.
				for (int i = callOffset+1, maxLength = callOffset+16; i < maxLength && i < stack.length; ++i) {
					ret.append("            ").append(stack[i].toString()).append('\n');
				}
			}
			return Pair.of(caller.getClassName() + '.' + caller.getMethodName() + "():" + caller.getLineNumber(), ret.toString());
		}
		catch (Exception e){return Pair.of("","");} 
	}
}
