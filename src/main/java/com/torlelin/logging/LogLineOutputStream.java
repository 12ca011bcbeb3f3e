/*
 * Buffers bytes written through a LoggingPrintStream and, on each flush, sends every buffered line
 * to the commons-logging Log of the code that called the print stream. captureCaller must run
 * before flush on the same thread, because the caller's class and method are kept in
 * thread-locals. Lines are logged at error or at debug depending on isError.
 */
package com.torlelin.logging;

import java.io.ByteArrayOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class LogLineOutputStream extends ByteArrayOutputStream {
	
	private ThreadLocal<String> callerClassName
		= new ThreadLocal<String>();
	
	private ThreadLocal<String> callerMethodName
		= new ThreadLocal<String>();
	
	private String logPrefix = null;
	private String logSuffix = null;
	private boolean isError;
	
	private String ownerClassName = null;
	
	public LogLineOutputStream(boolean isError, String ownerClassName) {
		super();
		
		this.logPrefix
			= (logPrefix != null) && !logPrefix.isEmpty() ?
					logPrefix + "." :
					"";
		
		this.logSuffix
			= (logSuffix != null) && !logSuffix.isEmpty() ?
					"." + logSuffix :
					"";

		this.ownerClassName
			= ownerClassName;
		
		this.isError = isError;
	}

	@Override
	public void flush() {
		try {
			super.flush();
			
			final String bufRepr
				= this.toString();
			
			// route message based on original caller
			final String[] lines
				= bufRepr.split("\n");
			
			final Log callerLog = LogFactory.getLog(callerClassName.get());
			
			for (String aLine : lines) {
				if (isError) {
					callerLog.error(callerMethodName.get() + " " + aLine.trim());
				} else {
					callerLog.debug(callerMethodName.get() + " " + aLine.trim());
				}
			}
			
			// logged lines must not be logged again on the next flush
			reset();
		} catch (Throwable thrown) {
			throw sneakyRethrow(thrown);
		}
	}
	
	void captureCaller() {
		boolean passedOwner = false;
		
		// The walk returns the first frame after a run of owner frames, which skips
		// Thread.getStackTrace and this class's own frames. If no owner frame appears, the
		// placeholders below are used.
		for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
			if (e.getClassName().equals(ownerClassName)) {
				passedOwner = true;
			} else {
				if (passedOwner) {
					callerClassName.set(e.getClassName());
					callerMethodName.set(e.getMethodName());
					return;
				}
			}
		}

		callerClassName.set("unknown.classname");
		callerMethodName.set("unknown.method");		
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked Throwable leave flush() without being declared. The
		// call never returns; the throw at the call site only satisfies the compiler.
		throw (T) thrown;
	}
}
