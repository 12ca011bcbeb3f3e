/*
 * Stands in for System.out or System.err and turns printed text into log lines attributed to the
 * code that printed it. Each overridden print, append, printf and write takes a shared reentrant
 * lock, records the caller through LogLineOutputStream.captureCaller only at the outermost lock
 * depth, then delegates to PrintStream. PrintStream's autoflush then calls
 * LogLineOutputStream.flush, which logs the buffered lines.
 */
package com.torlelin.logging;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class LoggingPrintStream extends PrintStream {
	
	LogLineOutputStream callerTracker;
	
	private ReentrantLock lock
		= new ReentrantLock();
	
	public LoggingPrintStream(final boolean error) {
		// The canonical name tells captureCaller which stack frames belong to this class and must
		// be skipped.
		this(new LogLineOutputStream(error, LoggingPrintStream.class.getCanonicalName()));
	}

	private LoggingPrintStream(final LogLineOutputStream underlying) {
		// Autoflush is on, so println, a byte-array write or a written newline flushes the buffer
		// into the log. Text printed without a newline stays buffered until one of those happens.
		super(underlying, true);
		this.callerTracker
			= underlying;
	}

	public static LoggingPrintStream installStdout() {
		final LoggingPrintStream retval
			= new LoggingPrintStream(/* error */ false);
		// Replaces System.out for the whole JVM; printed lines then go to the caller's log at
		// debug level.
		System.setOut(retval);
		return retval;
	}

	public static LoggingPrintStream installStderr() {
		final LoggingPrintStream retval
			= new LoggingPrintStream(/* error */ true);
		// Replaces System.err for the whole JVM; printed lines then go to the caller's log at
		// error level.
		System.setErr(retval);
		return retval;
	}
	
	/**
	 * record the caller only on the outermost access to the buffer
	 */
	private void recordCallerIfNested(ReentrantLock lock)
	{
		// A hold count of 1 means this is the outermost call, so the caller is captured. A count
		// of 2 or more comes from PrintStream's own writing code calling back into an overridden
		// method, where a fresh capture would stop at a frame inside that library code instead of
		// at the real caller.
		int currentNest = (lock.getHoldCount() > 1) ? 0 : 1;
				
		if (currentNest == 0) {
			return;
		}
		
		callerTracker.captureCaller();
	}

	@Override
	public PrintStream append(char c) {
		// Holding the lock for the whole call keeps one call's text contiguous in the shared
		// buffer. Every override below follows the same sequence: lock, record, delegate, unlock.
		lock.lock();
		try {
			recordCallerIfNested(lock);
			return super.append(c);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public PrintStream append(CharSequence csq) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			return super.append(csq);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public PrintStream append(CharSequence csq, int start, int end) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			return super.append(csq, start, end);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void print(boolean b) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.print(b);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void print(char c) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.print(c);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void print(char[] s) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.print(s);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void print(double d) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.print(d);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void print(float f) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.print(f);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void print(int i) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.print(i);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void print(long l) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.print(l);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void print(Object obj) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.print(obj);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void print(String s) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.print(s);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public PrintStream printf(Locale l, String format, Object... args) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			return super.printf(l, format, args);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public PrintStream printf(String format, Object... args) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			return super.printf(format, args);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void println() {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void println(boolean x) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println(x);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void println(char x) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println(x);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void println(char[] x) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println(x);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void println(double x) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println(x);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void println(float x) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println(x);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void println(int x) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println(x);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void println(long x) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println(x);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void println(Object x) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println(x);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void println(String x) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println(x);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void write(byte[] buf) throws IOException {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.write(buf);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void write(byte[] buf, int off, int len) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.write(buf, off, len);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void write(int b) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.write(b);
		} finally {
			lock.unlock();
		}
	}
}
