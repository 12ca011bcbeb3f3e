/*
 * ProgressListener that prints one dot per progress message and never asks to stop: the message
 * variant of setProgressStat returns false, isCancled returns false, and the other callbacks do
 * nothing.
 */
package com.torlelin.device.instrumentation.android;

import com.torlelin.utils.ProgressListener;

import java.io.PrintStream;

final class DotProgressListener implements ProgressListener {

	final PrintStream stream;

	DotProgressListener(PrintStream stream) {
		this.stream = stream;
	}
	@Override
	public void setProgressStat(int arg0) {
	}

	@Override
	public boolean setProgressStat(int arg0, String arg1) {
		stream.print(".");
		return false;
	}

	@Override
	public void setMinMaxBounds(int arg0, int arg1) {		
	}

	@Override
	public boolean isCancled() {	
		return false;
	}

	@Override
	public void dispose() {		
	}

}
