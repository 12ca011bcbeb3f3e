package com.torlelin.logging;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Print stream that logs each flushed line under the class and method that wrote it.
 */
public class LoggingPrintStream extends PrintStream {
	
	LogLineOutputStream callerTracker;
	
	/**
	 * Reentrant because an overridden method can call other overridden methods on the same thread.
	 */
	private ReentrantLock lock
		= new ReentrantLock();
	
	/**
	 * Autoflush is on, so println and byte array writes trigger a flush, which logs the buffered
	 * lines.
	 */
	public LoggingPrintStream(final boolean error) {
		this(new LogLineOutputStream(error, LoggingPrintStream.class.getCanonicalName()));
	}

	private LoggingPrintStream(final LogLineOutputStream underlying) {
		super(underlying, true);
		this.callerTracker
			= underlying;
	}

	public static LoggingPrintStream installStdout() {
		final LoggingPrintStream retval
			= new LoggingPrintStream(/* error */ false);
		System.setOut(retval);
		return retval;
	}

	public static LoggingPrintStream installStderr() {
		final LoggingPrintStream retval
			= new LoggingPrintStream(/* error */ true);
		System.setErr(retval);
		return retval;
	}
	
	/**
	 * record the caller only on the outermost access to the buffer
	 */
	private void recordCallerIfNested(ReentrantLock lock)
	{
		int currentNest = (lock.getHoldCount() > 1) ? 0 : 1;
				
		if (currentNest == 0) {
			return;
		}
		
		callerTracker.captureCaller();
	}

	@Override
	public PrintStream append(char arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			return super.append(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public PrintStream append(CharSequence arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			return super.append(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public PrintStream append(CharSequence arg0, int arg1, int arg2) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			return super.append(arg0, arg1, arg2);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void print(boolean arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.print(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void print(char arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.print(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void print(char[] arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.print(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void print(double arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.print(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void print(float arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.print(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void print(int arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.print(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void print(long arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.print(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void print(Object arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.print(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void print(String arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.print(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public PrintStream printf(Locale arg0, String arg1, Object... arg2) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			return super.printf(arg0, arg1, arg2);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public PrintStream printf(String arg0, Object... arg1) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			return super.printf(arg0, arg1);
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
	public void println(boolean arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void println(char arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void println(char[] arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void println(double arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void println(float arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void println(int arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void println(long arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void println(Object arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void println(String arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.println(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void write(byte[] arg0) throws IOException {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.write(arg0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void write(byte[] arg0, int arg1, int arg2) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.write(arg0, arg1, arg2);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void write(int arg0) {
		lock.lock();
		try {
			recordCallerIfNested(lock);
			super.write(arg0);
		} finally {
			lock.unlock();
		}
	}
}
